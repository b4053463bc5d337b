/*
 * Base for definitions that run once a day, at the hour held in the "hour" property, as one single
 * task. The schedule is rebuilt from that property on every request. The task calls doExecuteDay
 * with the user, the temp folder and today's date from TimeUtils.
 */
package com.wellalin.traffic.bp;

import bias.security.User;

import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An annual/monthly/daily business process implementation which
 * has a single sub-action, executed daily according to a particular hour of the day.
 */
public abstract class DailyBusinessProcessDefinition extends BusinessProcessDefinition
{
    @Override
    public ActionSchedule getSchedule()
    {
        return new ActionSchedule(Calendar.DAY_OF_MONTH, getHourOfDay());
    }

    /**
     * Read from the definition's properties, so a value loaded from auto.properties overrides the
     * default of 6.
     */
    public final int getHourOfDay()
    {
        return getProperties().getProperty("hour", 6);
    }

    public abstract void doExecuteDay(
            User user,
            File tempFolder,
            int year,
            int month,
            int day,
            BusinessProcessTask.ProcessTaskData taskData) throws Exception;

    /**
     * The index is ignored, because size is 1; each call builds a new task.
     */
    @Override
    public final BusinessProcessTask getTask(int index)
    {
        return new DailyBusinessProcessTask(this);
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
        return 1;
    }

    /**
     * Builds a throwaway task only to reuse the user-directed path of sendEmail, with the
     * definition's description as the header.
     */
    protected final void sendEmailToUser(String recipientId, String message) throws Exception
    {
        DailyBusinessProcessTask t = new DailyBusinessProcessTask(this);
        t.sendEmail(true, recipientId, this.getDescription(), message);
    }

    private class DailyBusinessProcessTask extends BusinessProcessTask
    {
        private DailyBusinessProcessDefinition proc;

        public DailyBusinessProcessTask(DailyBusinessProcessDefinition p)
        {
            this.proc = p;
        }

        /**
         * The month comes straight from GregorianCalendar, so it is zero-based: March is passed as
         * 2. processResult is set only after doExecuteDay returns, so an exception skips it.
         */
        @Override
        protected void doExecute(ProcessTaskData taskData) throws Exception {
            GregorianCalendar gc = TimeUtils.newCalendar();
            proc.doExecuteDay(
                    super.getUser(),
                    super.getTempFolder(),
                    gc.get(GregorianCalendar.YEAR),
                    gc.get(GregorianCalendar.MONTH),
                    gc.get(GregorianCalendar.DAY_OF_MONTH),
                    taskData);
            taskData.processResult = true;
        }

        @Override
        public String getDescription()
        {
            return "Execute";
        }

        @Override
        public String getId()
        {
            return getDescription();
        }
    }
}
