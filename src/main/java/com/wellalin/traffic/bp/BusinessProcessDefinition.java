/*
 * Abstract base for a business process definition. It ties the definition to its storage
 * directory, decides whether it runs on demand or on a schedule, and exposes its tasks, properties
 * and automatic run history. One of the init overloads must run before getId, getFSS,
 * getAutoHistory or shouldAutoRun, since all of them read fss. A definition is automatic exactly
 * when getSchedule returns non-null, and shouldAutoRun then asks that schedule using the last run
 * time taken from the "auto" history files.
 */
package com.wellalin.traffic.bp;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.ixnovia.apputils.TProperties;
import com.ixnovia.apputils.TProperty;

import java.io.File;
import java.util.Calendar;

public abstract class BusinessProcessDefinition implements NameDescriptionInterface
{
    /**
     * Storage for this definition's directory; it stays null until an init overload sets it.
     */
    private BPMFileStorageSystem fss;

    @Override
    public final String getId()
    {
        //Only the directory name really provides info on a definition by Id.
        return fss.getProcId();
    }

    /**
     * Builds the storage from the home directory and the id, so the id becomes the directory name
     * that getId later reports.
     */
    public final void init(String _id, File homeDir)
    {
        this.fss = new BPMFileStorageSystem(homeDir, _id);
    }

    /**
     * Reuses a storage object that already exists, as the manager does when it loads a definition
     * back from disk.
     */
    public final void init(BPMFileStorageSystem _fss)
    {
        this.fss = _fss;
    }

    public BPMFileStorageSystem getFSS()
    {
        return this.fss;
    }

    public abstract ActionSchedule getSchedule();

    /**
     * For an on-demand definition this returns false without reading the schedule or the history.
     * Otherwise the schedule decides from the last run time.
     */
    public final boolean shouldAutoRun()
    {
        if (isAutomatic())
        {
            return getSchedule().shouldRun(getLastRuntime());
        }
        return false;
    }

    public final boolean runsOnDemand()
    {
        // getSchedule is called afresh each time, and the subclasses shown build a new
        // ActionSchedule on every call.
        return getSchedule() == null;
    }

    public final boolean isAutomatic()
    {
        return !runsOnDemand();
    }

    public abstract boolean supportsMultiple();

    public abstract int size();

    public abstract BusinessProcessTask getTask(int index);

    public abstract void rollback() throws Exception;

    /**
     * Final, so callers fill this object in place (the manager loads auto.properties into it)
     * rather than replacing it.
     */
    private final TProperties props = new TProperties();

    public final TProperties getProperties()
    {
        return props;
    }

    protected BusinessProcessTask newGroupEmail(
            String recipientParameter,
            String header,
            String body)
    {
        return new BusinessProcessEmailActivity(recipientParameter, header, body);
    }

    protected final TProperty newDefaultProperty(String id, String title, String defaultValue, String help)
    {
        TProperty result = new TProperty(id, title, defaultValue);
        result.setHelp(help);
        return result;
    }

    /**
     * The integer default is stored as its decimal text, so 6 becomes "6".
     */
    protected final TProperty newDefaultProperty(String id, String title, int defaultValue, String help)
    {
        return newDefaultProperty(id, title, Integer.toString(defaultValue), help);
    }

    /**
     * Each call builds a new ActionHistory over the files of the "auto" instance, so the
     * definition itself keeps no history state.
     */
    public ActionHistory getAutoHistory()
    {
        //get the specific definitiinId directory and retrieve the
        //auto (singular monolithic automatic) actionhistory
    	File activityRunHistory = fss.getActivityRunHistory("auto");
        File currentError = fss.getCurrentError("auto");
        return new ActionHistory(activityRunHistory, currentError);
    }

    public long getLastRuntime()
    {
    	return getAutoHistory().getLastRuntime();
    }

    /**
     * The service comes from the web helper. Any exception is swallowed and null is returned, so
     * callers must expect null.
     */
    protected WimnetServiceImpl getService()
    {
        try
        {
            return WimnetWebHelper.getWimnetService();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * For example, a daily definition with id "x" gives "x Runs: Automatic Every: Day One at a
     * time". An on-demand definition gets no frequency word, and neither does a frequency outside
     * the switch.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append(getId());
        result.append(" Runs: ");
        result.append(runsOnDemand() ? "On Demand" : "Automatic");
        result.append(" Every: ");
        ActionSchedule schedule = getSchedule();
        // on-demand definitions have no schedule
        if (schedule != null)
        switch (schedule.AllowedFrequency)
        {
            case Calendar.HOUR_OF_DAY:
            {
                result.append("Hour");
                break;
            }
            case Calendar.DAY_OF_MONTH:
            {
                result.append("Day");
                break;
            }
            case Calendar.WEEK_OF_YEAR:
            {
                result.append("Week");
                break;
            }
            case Calendar.MONTH:
            {
                result.append("Month");
                break;
            }
            case Calendar.YEAR:
            {
                result.append("Year");
                break;
            }
        }
        result.append(supportsMultiple() ? " Concurrent" : " One at a time");
        return result.toString();
    }

}
