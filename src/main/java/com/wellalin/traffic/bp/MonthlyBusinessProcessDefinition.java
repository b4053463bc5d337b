/*
 * Base for definitions scheduled monthly, on the day held in the "dom" property (default 1), with
 * twelve tasks, one per month of a year. Each task reads "year" from its task parameters. It
 * passes the year, its month index, the task data and the meter to doExecuteMonth, and the boolean
 * that comes back becomes the task's result.
 */
package com.wellalin.traffic.bp;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.ixnovia.apputils.TProperties;

import java.util.Calendar;

/**
 * An annual/monthly business process implementation which
 * has twelve sub-actions, executed monthly.
 */
public abstract class MonthlyBusinessProcessDefinition extends BusinessProcessDefinition
{
    @Override
    public final ActionSchedule getSchedule()
    {
        return new ActionSchedule(Calendar.MONTH, getDayOfMonth());
    }

    public final int getDayOfMonth()
    {
        return getProperties().getProperty("dom", 1);
    }

    @Override
    public abstract String getDescription();
    protected abstract boolean doExecuteMonth(User user, int year, int month, Object taskData, WimnetProgressMeter meter) throws Exception;

    /**
     * The index is the zero-based month, so index 0 gives task "month_1".
     */
    @Override
    public final BusinessProcessTask getTask(int index)
    {
        return new MonthlyBusinessProcessTask(index, this);
    }

    @Override
    public boolean supportsMultiple()
    {
        return false;
    }

    @Override
    public void rollback() throws Exception
    {

    }

    @Override
    public final int size()
    {
        return 12; //12 months in annual report
    }

    /**
     * The month is used as the task's index, so the message body is the task description; month 2,
     * for example, gives "month_3". false selects the group broadcast.
     */
    protected void sendEmailToGroup(String recipientId, int year, int month) throws Exception
    {
        MonthlyBusinessProcessTask t = new MonthlyBusinessProcessTask(month, this);
        t.sendEmail(false, recipientId, this.getDescription(), t.getDescription());
    }

    /**
     * An empty hook that subclasses may override.
     */
    protected void addMonthlyDefaultProperties(TProperties result)
    {

    }

    private class MonthlyBusinessProcessTask extends BusinessProcessTask
    {
        private MonthlyBusinessProcessDefinition proc;
        private int month;

        public MonthlyBusinessProcessTask(int month, MonthlyBusinessProcessDefinition p)
        {
            this.proc = p;
            this.month = month;
        }

        /**
         * The year defaults to 0 when the task parameters lack it.
         */
        @Override
        protected void doExecute(ProcessTaskData taskData) throws Exception {
            //Note - it is a responsibility of the properties file (that would need to be configured via the GUI)
            //to ensure the time period with which the report requires data is available.
            int year;
            year = super.getTaskParameters().getProperty("year", 0);
            taskData.processResult = proc.doExecuteMonth(super.getUser(), year, this.month, taskData, super.getMeter());
        }

        @Override
        public String getDescription()
        {
            // Shifted by one for display, so index 11 gives "month_12".
            return "month_" + (this.month + 1);
        }

        @Override
        public String getId()
        {
            return getDescription();
        }
    }
}
