/*
 * Base for one step of a business process. init supplies the parameters, temp folder, progress
 * meter and service, and it must come before execute, because getUser reads the meter and
 * sendEmail reads the service. execute wraps the subclass's doExecute and tracks status. It
 * returns a ProcessTaskData that carries the user input in and the result and output back out.
 */
package com.wellalin.traffic.bp;

import bias.app.Application;
import bias.app.messaging.PersonalMessage;
import bias.security.User;
import bias.security.UserList;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.ixnovia.apputils.TProperties;

import java.io.File;

public abstract class BusinessProcessTask implements NameDescriptionInterface
{
    /**
     * Public and mutable; execute moves it through the states.
     */
    public BusinessProcessStatus status = BusinessProcessStatus.NOT_STARTED;

    private TProperties taskParams;
    private File tempFolder;
    private WimnetProgressMeter meter;
    private WimnetServiceImpl service;

    protected abstract void doExecute(ProcessTaskData data) throws Exception;

    /**
     * Status becomes IN_PROGRESS before doExecute and turns COMPLETED only if doExecute set
     * processResult to true. Otherwise it stays IN_PROGRESS, for example when a confirmation is
     * still waiting for input. Any exception sets ERROR and is rethrown unchanged.
     */
    public final ProcessTaskData execute(String userInput) throws Exception
    {
        ProcessTaskData taskData = new ProcessTaskData();
        taskData.userInput = userInput;

        try
        {
            this.status = BusinessProcessStatus.IN_PROGRESS;
            this.doExecute(taskData);
            if (taskData.processResult)
                this.status = BusinessProcessStatus.COMPLETED;
            return taskData;
        }
        catch (Exception ex)
        {
            this.status = BusinessProcessStatus.ERROR;
            throw ex;
        }
    }

    public final void init(File _tempFolder, TProperties params, WimnetProgressMeter _meter, WimnetServiceImpl svc)
    {
        this.taskParams = params;
        this.meter = _meter;
        this.service = svc;
        this.tempFolder = _tempFolder;
    }

    public final User getUser()
    {
        return this.meter.getUser();
    }

    public final File getTempFolder()
    {
        return this.tempFolder;
    }

    protected final WimnetProgressMeter getMeter()
    {
        return this.meter;
    }

    protected final TProperties getTaskParameters()
    {
        return this.taskParams;
    }

    protected final WimnetServiceImpl getService()
    {
        return this.service;
    }

    /**
     * true sends to the single user looked up by recipientId; false broadcasts to the users
     * returned for the group named by recipientId. In both cases the sender is the meter's user,
     * so both the meter and the service must be set.
     */
    protected void sendEmail(boolean recipientIsUserOrGroup,
                             String recipientId,
                             String header,
                             String body) throws Exception
    {
    	PersonalMessage message = new PersonalMessage();
    	message.setHeader(header);
    	message.setBody(body);
    	Application app = getService().getApplication();
        if (recipientIsUserOrGroup)
        {
        	User recipient = app.getRealm().getElementManager().getUser(recipientId);        	
        	app.getServices().getMessageService().sendToUser(getUser(), recipient, message, 1);        	
        }
        else
        {
        	UserList users = app.getRealm().getElementManager().getUsersForGroup(recipientId, true);
        	app.getServices().getMessageService().broadcastMessage(getUser(), users, message, 1);
        }
    }

    @Override
    public String toString()
    {
        return this.getDescription();
    }

    /**
     * A mutable carrier passed into doExecute and returned by execute, so subclasses report their
     * result by setting its fields.
     */
    public static class ProcessTaskData
    {
        public String userInput;
        public String processOutput;
        public boolean processResult;
    }

}
