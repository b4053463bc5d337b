/*
 * Base for definitions scheduled weekly, on the day held in the "daw" property (default 1),
 * exposing 52 tasks, one per week index. Each task reads "year" from its parameters, using 0 if it
 * is absent. It passes the year and its week index to doExecuteWeek, whose result becomes
 * processResult.
 */
package com.wellalin.traffic.bp;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

import java.util.Calendar;

public abstract class WeeklyBusinessProcessDefinition extends BusinessProcessDefinition
{
    @Override
    public abstract String getDescription();

    protected abstract boolean doExecuteWeek(
            User user,
            int year,
            int week,
            Object taskData,
            WimnetProgressMeter meter) throws Exception;

    @Override
    public ActionSchedule getSchedule()
    {
        return new ActionSchedule(Calendar.WEEK_OF_YEAR, this.getDayOfWeek());
    }

    @Override
    public boolean supportsMultiple()
    {
        return false;
    }

    @Override
    public int size()
    {
        return 52;
    }

    @Override
    public BusinessProcessTask getTask(int index)
    {
        // The index is used as it is; unlike the monthly description it is not shifted, so index 0
        // gives "week_0".
        return new WeeklyBusinessProcessTask(index, this);
    }

    @Override
    public void rollback() throws Exception
    {

    }

    public final int getDayOfWeek()
    {
        return this.getProperties().getProperty("daw", 1);
    }

    /**
     * Static nested, so it keeps its definition explicitly in proc instead of through an outer
     * reference.
     */
    private static class WeeklyBusinessProcessTask extends BusinessProcessTask
    {
        private final WeeklyBusinessProcessDefinition proc;
        private int weekOfYear;

        protected WeeklyBusinessProcessTask(int weekOfYear, WeeklyBusinessProcessDefinition proc)
        {
            super();
            this.proc = proc;
            this.weekOfYear = weekOfYear;
        }

        @Override
        public String getId()
        {
            return getDescription();
        }

        @Override
        public String getDescription()
        {
            return "week_" + weekOfYear;
        }

        @Override
        protected void doExecute(ProcessTaskData taskData) throws Exception
        {
            int year;
            year = super.getTaskParameters().getProperty("year", 0);
            // The task data and the meter are passed through, so doExecuteWeek can fill
            // processOutput and report progress.
            taskData.processResult = proc.doExecuteWeek(super.getUser(), year, weekOfYear, taskData, super.getMeter());
        }
    }
}
