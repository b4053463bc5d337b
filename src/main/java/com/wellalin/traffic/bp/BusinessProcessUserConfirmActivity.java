package com.wellalin.traffic.bp;

/**
 * An activity which requires a user response.
 * After the activity is instantiated with the WIMNET system,
 * {@link #hasHref()}, {@link #getHref()}, {@link #getDescription()}, {@link #getId()} and
 * {@link #getQuestion()} provide the web application with the information required to
 * renderthe activity for the end user.
 */
public class BusinessProcessUserConfirmActivity extends BusinessProcessTask
{
    private String id;
    private String desc;
    private String question;
    private boolean sendEmailWhenReady;
    private String href;

    public BusinessProcessUserConfirmActivity(
            String id,
            String desc,
            String question,
            String href,
            boolean sendEmailWhenReady)
    {
        this.id = id;
        this.desc = desc;
        this.question = question;
        this.href = href;
        this.sendEmailWhenReady = sendEmailWhenReady;
    }

    public BusinessProcessUserConfirmActivity(String id, String desc, String question, boolean sendEmailWhenReady)
    {
        this(id, desc, question, null, sendEmailWhenReady);
    }

    @Override
    protected final void doExecute(ProcessTaskData taskData) throws Exception
    {
        //Check whehter the user immediately supplied an "ok"
        if (isResponseValid(taskData.userInput))
        {
            //Immediately complete
            taskData.processResult = true;
        }
        else
        {
            //Send an email for every failure
            if (sendEmailWhenReady)
            {
	        	// Email failures are swallowed so that a lost notification does not fail the task;
	        	// the task still ends as not complete.
	        	try
	        	{
	        		super.sendEmail(true, super.getUser().getName(), "Awaiting your input: " + desc, question); 
	        	}
	        	catch (Exception ex)
	        	{
	        	}
            }
            // A false result leaves the task IN_PROGRESS, so it can be executed again later with
            // new input.
            taskData.processResult = false;
        }
    }

    @Override
    public final String getDescription()
    {
        return desc;
    }

    @Override
    public final String getId()
    {
        return id;
    }

    public final String getQuestion()
    {
        return question;
    }

    public boolean hasHref()
    {
        return this.href != null;
    }

    public String getHref()
    {
        return this.href;
    }

    /**
     * Get the expected response for this user option.
     * This is needed to allow the process to auto-complete/resume without
     * user intervention by re-using the previous user input.<br/>
     * NOTE: String description values must be used instead of OrderedCollections
     * because the "ProcessTaskData.userInput" property needs to be able to survive
     * session/program reboot in the automation subsystem
     */
    public final String getExpectedResponse()
    {
        return "ok";
    }

    protected boolean isResponseValid(Object userInput)
    {
        if (userInput == null)
            return false;
        // The match ignores case, so "OK" and "Ok" are both accepted.
        return userInput.toString().equalsIgnoreCase(getExpectedResponse());
    }
}
