/*
 * A task that broadcasts one message to a group named by a task parameter, then marks itself
 * complete.
 */
package com.wellalin.traffic.bp;

/**
 * An email activity which assumes a recipient and message header/body can
 * be derived in some way.
 */
public class BusinessProcessEmailActivity extends BusinessProcessTask
{
    private String recipientParameter;
    private String header;
    private String body;

    public BusinessProcessEmailActivity(String recipientParameter, String emailHeader, String emailBody)
    {
        this.recipientParameter = recipientParameter;
        this.header = emailHeader;
        this.body = emailBody;
    }

    /**
     * Passing false takes the group broadcast path. processResult is set only after sending
     * returns, so a send failure leaves the task in ERROR through execute.
     */
    @Override
    protected void doExecute(ProcessTaskData data) throws Exception
    {
        //NOTE: super.sendEmail(false...) sends a group email. 
        super.sendEmail(false, getRecipientId(), getHeader(), getBody());
        data.processResult = true;
    }

    public String getHeader()
    {
        return header;
    }

    public String getBody()
    {
        return body;
    }

    /**
     * Looks up the parameter named by recipientParameter. Any exception while reading it yields
     * null, which is then passed on as the group id.
     */
    private String getRecipientId()
    {
        try
        {
            return super.getTaskParameters().getProperty(recipientParameter).asString();
        }
        catch (Exception ex) { return null; }
    }

    @Override
    public String getDescription()
    {
        return "Send email to group specified by '" + this.recipientParameter + "'";
    }

    @Override
    public String getId()
    {
        return "sendemail";
    }
}
