/*
 * Runs a quality-control pass over one station or a station group for a span of days, turning each
 * station-day's quality metrics into time-filter CSV files for volume, class, WIM and a daily
 * workflow filter, then uploading them. doProcessUSA_Method selects the stations and calls
 * createFilters to write the CSVs into a per-user cache folder. It then optionally clears existing
 * filters and vehicle tags with clearTagsAndTimeFilters and feeds each CSV to TimeFiltersUpload.
 * Daily workflow state is kept as time-filter day rules under a configured filter name.
 * DailyWorkflow reads and writes those rules, and WorkflowByDate indexes them by date, then by
 * site. A station-day whose workflow entry is completed gets only a workflow row; every other
 * station-day has its alerts sorted into filter rules.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.actions.download.TimeFiltersDownload;
import com.wellalin.traffic.actions.upload.TimeFiltersUpload;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.PATRWorkflowData;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsQuality;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsTimeFilters;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.qa.QualityAlert;
import com.wellalin.traffic.qa.QualityAlertList;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.wellalin.traffic.report.util.QualityOverviewReportResult;
import com.wellalin.traffic.tagext.laf.QCForPermanentStations;

import java.io.Closeable;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * <h2>Methods related to QC for CCS Assist</h2>
 */
public class QCForCCS
{
    /**
     * Carries the selection, the date span and the filter names into doProcessUSA_Method, which
     * reads its private fields directly as the enclosing class.
     */
    public static class ExecQCParams
    {
        /**
         * Holds either a site group name or a station ID; selectStationGroupOrStation says which,
         * and setGroup and setStationID set both together so they stay in step.
         */
        private String groupName_Or_StationID;
        private boolean selectStationGroupOrStation;
        /**
         * Passed to clearTagsAndTimeFilters, where vehicles are untagged only inside the WIM
         * branch, so it has no effect unless tfWIM is set and the selection includes WIM stations.
         */
        public boolean untagVehicles;
        public boolean printAllOrError = true;
        /**
         * When true, doProcessUSA_Method clears filters and tags for the span after the CSVs are
         * built and before they are uploaded.
         */
        private boolean clearFiltersAndTags = true;

        /**
         * Number of days processed; doProcessUSA_Method uses it as the progress target and as the
         * day count for clearing, and createFilters receives it as the time increment.
         */
        private final int numberOfDays;
        /**
         * In the first two constructors this is the day after the last processed day; in the range
         * constructor it is the 'to' day itself.
         */
        private final GregorianCalendar gcEnd;
        /**
         * Names of the VOL, CLASS and WIM filters; tfWIM may be null, which skips all WIM
         * clearing.
         */
        public String tfVol;
        public String tfClass;
        public String tfWIM;

        /**
         * Start day of the span; its year, month and day fields are handed to createFilters.
         */
        private final TimeUtils.DateTimeElements from = new TimeUtils.DateTimeElements();
        private final TimeUtils.DateTimeElements to = new TimeUtils.DateTimeElements();
        /**
         * Every constructor sets this to false, so createFilters always adds the increment as
         * days, not months.
         */
        private final boolean timeIncrementIsMonthOrDay;

        /**
         * When true, convertToVolClassWIM_TF also writes per-location volume rules into the WIM
         * output.
         */
        private final boolean useLocTimeFiltersForVolume;

        /** Daily process. */
        public ExecQCParams(String stationID, long dateFrom, int days)
        {
            // The start instant is normalised to midnight before its fields are copied. gcEnd is
            // then start plus days, so days=7 starting on a Monday ends on the following Monday.
            GregorianCalendar gc = TimeUtils.newCalendar(dateFrom);
            TimeUtils.resetMidnight(gc);
            timeIncrementIsMonthOrDay=false;
            from.setYMDH(gc);
            gcEnd = TimeUtils.newCalendar(from.year, from.month, from.day);
            gcEnd.add(Calendar.DATE, days);
            numberOfDays = days;
            useLocTimeFiltersForVolume=false;
            // Only this constructor picks a selection; after the other two, the caller must call
            // setGroup or setStationID, or the ID stays null in station mode.
            setStationID(stationID);
            }

        /** Daily process. */
        public ExecQCParams(int yearFrom, int monthFrom, int dayFrom)
        {
            // Single-day span: numberOfDays is fixed at 1 and gcEnd is the next day.
            from.year = yearFrom;
            from.month=monthFrom;
            from.day=dayFrom;
            timeIncrementIsMonthOrDay=false;
            from.reCompute();
            gcEnd = TimeUtils.newCalendar(from.year, from.month, from.day);
            gcEnd.add(Calendar.DATE, 1);
            numberOfDays = 1;
            useLocTimeFiltersForVolume=false;
            }

        /**
         * Date-range constructor: numberOfDays is the daysDifference between from and to, and no
         * selection is set here.
         */
        public ExecQCParams(int yearFrom, int monthFrom, int dayFrom,
                            int yearTo, int monthTo, int dayTo, boolean useLocTimeFiltersForVolume)
        {
            from.year = yearFrom;
            from.month = monthFrom;
            from.day = dayFrom;
            from.reCompute();

            to.year = yearTo;
            to.month = monthTo;
            to.day = dayTo;
            timeIncrementIsMonthOrDay=false;
            this.useLocTimeFiltersForVolume=useLocTimeFiltersForVolume;
            to.reCompute();
            gcEnd = TimeUtils.newCalendar(to.year, to.month, to.day);
            numberOfDays = TimeUtils.daysDifference(from.getTimeInMillis(), to.getTimeInMillis());
            }

        /**
         * Switches to group mode; whichever of setGroup or setStationID is called last decides the
         * selection.
         */
        public void setGroup(String name)
        {
            selectStationGroupOrStation = true;
            groupName_Or_StationID = name;
            }

        public void setStationID(String id)
        {
            selectStationGroupOrStation = false;
            groupName_Or_StationID = id;
            }

        /**
         * A blank or whitespace-only value such as "  " becomes null, so later null checks treat
         * it as no WIM filter; createFilters still creates the WIM file, with a null filter name.
         */
        public void setTFWIM(String value)
        {
            this.tfWIM = value;
            if (tfWIM != null && tfWIM.trim().length()==0)
            {
                tfWIM = null;
                }
            }

        /**
         * Day count that doProcessUSA_Method passes to createFilters as its increment.
         */
        public int timeIncrementDays()
        {
            return numberOfDays;
            }
        }

    /**
     * Service used for persistence access, the reporter cache, configuration and child progress
     * meters.
     */
    private final WimnetServiceImpl svc;
    /**
     * Built once in the constructor over the same service, and shared by createFilters,
     * clearTagsAndTimeFilters and completeDay.
     */
    private final DailyWorkflow dailyWF;

    protected QCForCCS(WimnetServiceImpl svc)
    {
        this.svc=svc;
        this.dailyWF = new DailyWorkflow(this.svc);
        }

    public DailyWorkflow getDailyWorkflow()
    {
        return dailyWF;
        }

    /** Master QC process. */
    public void doProcessUSA_Method(final ExecQCParams params, final WimnetProgressMeter meter)
        throws Exception
    {
        // The order is fixed: select stations, write the CSVs from current metrics and workflow,
        // optionally clear old filters and tags, then upload. Any exception stops the run before
        // the upload step.
        final User user = meter.getUser();

        // Filled in place, either with all members of the group or with the single station.
        final StationList allStations = new StationList();
        if (params.selectStationGroupOrStation)
        {
            // The group object is fetched only for its description in the progress message;
            // membership comes from the getStations call.
            SiteGroup stationGroup = svc.getPs().getPsSitegroup().getSiteGroup(params.groupName_Or_StationID);
            meter.action("Selecting stations", stationGroup.getDescription());
            svc.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, params.groupName_Or_StationID, true, true, -1, allStations);
            }
        else
        {
            TrafficMonitoringStation station = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, params.groupName_Or_StationID, true);
            allStations.add(station);
            }

        // Progress is counted in days, matching the meter.progress calls made once per day inside
        // createFilters.
        meter.setAddProgressUpdatesToHistory(false);
        meter.setProgressTarget(params.numberOfDays);

        meter.action("Analyzing stations for QC issues", allStations.size());
        // Files go to <cache dir>/<user name>/qcyearsummary. File names depend only on year and
        // selection, and PrintWriter truncates an existing file, so a rerun for the same year and
        // selection overwrites the earlier CSVs.
        File qcyearsummaryFolder = new File(new File(svc.getReporter().getCache().getDir(), user.getName()),
                "qcyearsummary");
        qcyearsummaryFolder.mkdirs();
        // The group name or station ID doubles as the file-name tag for every CSV in the bundle.
        VCW_Filters filterData = createFilters(params.from.getCalendarData(Calendar.YEAR), params.from.getCalendarData(Calendar.MONTH), params.from.getCalendarData(Calendar.DAY_OF_MONTH),
                params.timeIncrementDays(), params.timeIncrementIsMonthOrDay, params.tfVol, params.tfClass, params.tfWIM,
                allStations, params.groupName_Or_StationID, qcyearsummaryFolder,
                params.useLocTimeFiltersForVolume, meter);

        if (params.clearFiltersAndTags)
        {
            meter.action("Clearing filters and tags", params.numberOfDays);

            // A child meter tied to this meter's ID reports clearing progress. It is completed in
            // the finally block even when clearing throws, and the exception still propagates so
            // nothing is uploaded.
            WimnetProgressMeter mUntag = svc.newProgressMeter("clearvehicletags", user, null, meter.getId());
            mUntag.setAddProgressUpdatesToHistory(false);
            try
            {
                clearTagsAndTimeFilters(svc.getPs(), user, allStations,
                                        params.from.getTimeInMillis(), params.numberOfDays,
                                        params.tfVol, params.tfClass, params.tfWIM, params.untagVehicles, mUntag);
                }
            finally
            {
                mUntag.completed();
                }
            }

        // All four files always exist because VCW_Filters.openPW creates each one. A file with no
        // rows, such as the workflow file when no workflow filter is configured, is still passed
        // to receiveCSV.
        final TimeFiltersUpload upload = new TimeFiltersUpload();
        upload.receiveCSV(filterData.vol.file, user, svc.getPs().getPsTimeFilters(), svc.getPs().getPsSite(), meter);
        upload.receiveCSV(filterData.cls.file, user, svc.getPs().getPsTimeFilters(), svc.getPs().getPsSite(), meter);
        upload.receiveCSV(filterData.wim.file, user, svc.getPs().getPsTimeFilters(), svc.getPs().getPsSite(), meter);
        upload.receiveCSV(filterData.wfl.file, user, svc.getPs().getPsTimeFilters(), svc.getPs().getPsSite(), meter);
        }

    /**
     * Map with for each date a map of all known stations and their workflow status.
     * A map of station IDs and their status is needed as the daily workflow TF applies
     * to all stations for each date.
     *
     * Workflow data is then organized by date, not station ID.
     */
    public class WorkflowByDate
    {
        /**
         * The outer key is the day's start in millis as produced by calendar stepping, and the
         * inner key is the site ID. A lookup only matches if the caller steps dates from the same
         * start.
         */
        private final Map<Long, Map<Integer, PATRWorkflowData>> allItemsByDate = new HashMap<Long, Map<Integer, PATRWorkflowData>>();

        /**
         * Only the enclosing getWorkflowByDate methods create instances and fill them through add.
         */
        private WorkflowByDate()
            throws Exception
            {
            }

        private void add(long date, Map<Integer, PATRWorkflowData> wf)
        {
            // getDay always returns a map, so dates with no workflow are stored as empty maps and
            // still count in numberOfDays.
            allItemsByDate.put(date, wf);
            }

        /** Supplied workflow dates. */
        public int numberOfDays()
        {
            // Counts stored dates, including dates whose site map is empty.
            return allItemsByDate.size();
            }

        /** Sites in workflow. */
        public int numberOfWFItems()
        {
            // Sums entries across dates, so one site with entries on 3 days adds 3.
            int result=0;
            for (Map<Integer, PATRWorkflowData> v:allItemsByDate.values())
            {
                result += v.size();
                }
            return result;
            }
            
        /** Site IDs which have no workflow entries during the dates for this WFB. */
        public String[] getSiteIDsWithNoWorkflows(StationList stations)
        {
            // getByDate scans every stored date for each station, so the cost is stations times
            // dates. IDs are returned as strings because clearFilter takes string object IDs.
            ArrayList<String> siteIDs = new ArrayList<String>();
            for (TrafficMonitoringStation station:stations)
            {
                Map<Long, PATRWorkflowData> byDate = getByDate(station.getId());
                if (byDate.size()==0)
                {
                    siteIDs.add(Integer.toString(station.getId()));
                    }
               }
            String result[] = new String[siteIDs.size()];
            siteIDs.toArray(result);
            return result;
            }

        public Integer[] getSiteIDsWithWorkflow(StationList stations)
        {
            // Counterpart of getSiteIDsWithNoWorkflows, returning boxed IDs of stations with at
            // least one entry in the span.
            ArrayList<Integer> siteIDs = new ArrayList<Integer>();
            for (TrafficMonitoringStation station:stations)
            {
                Map<Long, PATRWorkflowData> byDate = getByDate(station.getId());
                if (byDate.size()>0)
                {
                    siteIDs.add(Integer.valueOf(station.getId()));
                    }
                }
            Integer[] result = new Integer[siteIDs.size()];
            siteIDs.toArray(result);
            return result;
            }

        public PATRWorkflowData get(int siteID, long date)
        {
            // Returns null both when the date was never stored and when the site has no entry on
            // that date.
            Map<Integer, PATRWorkflowData> sitesForDate = allItemsByDate.get(date);
            if (sitesForDate == null)
            {
                return null;
                }
            return sitesForDate.get(siteID);
            }

        /** Returns a Map<SiteID, Set of Dates which have no workflow definition for this site> */
        public Map<Integer, HashSet<Long>> getNonWorkflowDatesBySiteID(int[] siteIDs, long dateFrom, int numberOfDays)
        {
            // Steps one calendar day at a time from dateFrom and records each (site, day) with no
            // entry. Sites with an entry on every day are absent from the result. For sites {5,7}
            // over 3 days where only site 5 has an entry on day 2, the result is 5→{day1, day3}
            // and 7→{day1, day2, day3}.
            HashMap<Integer, HashSet<Long>> result = new HashMap<Integer, HashSet<Long>>();

            GregorianCalendar calTo = TimeUtils.newCalendar(dateFrom);
            for (int d=0;d<numberOfDays; d++)
            {
                for (int siteID:siteIDs)
                {
                    PATRWorkflowData wf = get(siteID, calTo.getTimeInMillis());
                    if (wf==null)
                    {
                        HashSet<Long> inresult = result.get(siteID);
                        if (inresult==null)
                        {
                            inresult = new HashSet<Long>();
                            result.put(siteID, inresult);
                            }
                        inresult.add(calTo.getTimeInMillis());
                        }
                    }

                // Adding Calendar.DATE keeps the time of day across daylight-saving changes, so
                // the keys stay aligned with those built by getWorkflowByDate from the same start.
                calTo.add(GregorianCalendar.DATE, 1);
                }

            return result;
            }

        /** Return the workflow entries for a particular site, by date. */
        public Map<Long, PATRWorkflowData> getByDate(int siteID)
        {
            // Inverts the index for one site, mapping each date to that site's entry; dates where
            // the site is absent are left out.
            HashMap<Long, PATRWorkflowData> result = new HashMap<Long, PATRWorkflowData>();
            for (Map.Entry<Long, Map<Integer, PATRWorkflowData>> e:allItemsByDate.entrySet())
            {
                PATRWorkflowData element = e.getValue().get(siteID);
                if (element != null)
                {
                    result.put(e.getKey(), element);
                    }
                }
            return result;
            }

        public Map<Integer, HashSet<Long>> getWorkflowDatesBySiteID()
        {
            // Groups the stored dates under each site that has at least one entry.
            Map<Integer, HashSet<Long>> result = new HashMap<Integer, HashSet<Long>>();
            for (Map.Entry<Long, Map<Integer, PATRWorkflowData>> e:allItemsByDate.entrySet())
            {
                for (Map.Entry<Integer, PATRWorkflowData> allSitesOnDate:e.getValue().entrySet())
                {
                    HashSet<Long> dates = result.get(allSitesOnDate.getKey());
                    if (dates == null)
                    {
                        dates = new HashSet<Long>();
                        result.put(allSitesOnDate.getKey(), dates);
                        }
                    dates.add(e.getKey());
                    }
                }
            return result;
            }

        @Override
        public String toString()
        {
            return allItemsByDate.size() + " days";
            }
        }

    /**
     * Issues one DailyWorkflow query per day for all stations with workflow rules, stepping a
     * calendar day at a time from dateFrom.
     */
    public WorkflowByDate getWorkflowByDate(long dateFrom, int numberOfDays)
        throws Exception
    {
        WorkflowByDate result = new WorkflowByDate();
        GregorianCalendar cal = TimeUtils.newCalendar(dateFrom);
        for (int i=0;i<numberOfDays;i++)
        {
            Map<Integer, PATRWorkflowData> wf = svc.getQCForCCS().getDailyWorkflow().getDay(cal.getTimeInMillis());
            result.add(cal.getTimeInMillis(), wf);
            cal.add(GregorianCalendar.DATE, 1);
            }
       return result;
        }

    /**
     * Same as the overload above, but each day's query is limited to the given site IDs.
     */
    public WorkflowByDate getWorkflowByDate(int[] siteIDs, long dateFrom, int numberOfDays)
        throws Exception
    {
        WorkflowByDate result = new WorkflowByDate();
        GregorianCalendar cal = TimeUtils.newCalendar(dateFrom);
        for (int i=0;i<numberOfDays;i++)
        {
            Map<Integer, PATRWorkflowData> wf = svc.getQCForCCS().getDailyWorkflow().getDay(siteIDs, cal.getTimeInMillis());
            result.add(cal.getTimeInMillis(), wf);
            cal.add(GregorianCalendar.DATE, 1);
            }
       return result;
        }

    /**
     * Clear all tags, time filters for the AUTO_VCW filters that are defined.
     *
     * @param allStations the stations to clear time filters for
     *
     * @param dateFrom earliest date
     *
     * @param numberOfDays number of dates to process.
     *
     * @param tfVol Name of VOL filter to clear
     *
     * @param tfClass Name of CLASS filter to clear
     *
     * @param tfWIM Name of WIM filter to clear, or null
     *
     * @throws Exception a problem occurred
     */
    private void clearTagsAndTimeFilters(PsFactory ps, User user, StationList allStations,
                                        long dateFrom, int numberOfDays,
                                        String tfVol, String tfClass, String tfWIM,
                                        boolean untagVehicles, WimnetProgressMeter mUntag)
        throws Exception
    {
        // WIM stations are collected separately because WIM filters and vehicle tags are keyed by
        // logging-position IDs, while VOL and CLASS filters use station IDs.
        final StationList wimStations = new StationList();
        for (int i = 0; i< allStations.size(); i++)
        {
            if (allStations.get(i).isWIMStation())
            {
                wimStations.add(allStations.get(i));
                }
            }

        final int[] wimLocIds = wimStations.getLoggingPositions().toArray();
        
        // The tag range is inclusive of the last day: 7 days starting on the 1st gives an end of
        // the 7th. clearTags takes an end date, while clearFilter takes a day count.
        GregorianCalendar calTo = TimeUtils.newCalendar(dateFrom);
        calTo.add(GregorianCalendar.DATE, numberOfDays-1);
        final long dateTo_Tags = calTo.getTimeInMillis();

        // Get workflow status for each day and site
        final WorkflowByDate workflowByDateAndSiteID = getWorkflowByDate(allStations.getIdsAsArray(), dateFrom, numberOfDays);
        if (workflowByDateAndSiteID.numberOfDays() > 0)
        {
            // Analyse workflow data, not all stations may have workflow.
            // We don't support any workflow for WIM.

            if (tfWIM != null && wimLocIds.length>0 && dailyWF.getTFName() != null)
            {
                // This check runs before any clearing, so nothing has been cleared when it throws;
                // the CSVs written by createFilters remain but are never uploaded.
                throw new Exception("Workflow does not apply to WIM stations. " +
                                    "Please remove these from the group and try again");
                }

            {
                //find all sites which have no workflow data
                String siteIds[] = workflowByDateAndSiteID.getSiteIDsWithNoWorkflows(allStations);
                // Sites with no workflow entry on any day of the span have their VOL and CLASS
                // filters cleared for the whole span.
                if (siteIds.length>0)
                {
                    mUntag.action("Clearing VOL filters", Integer.toString(siteIds.length));
                    // The same child meter is reused for each filter, so its target is reset
                    // before every clearFilter call.
                    mUntag.setProgressTarget(siteIds.length);
                    
                    ps.getPsTimeFilters().clearFilter(user, tfVol, siteIds, dateFrom, numberOfDays, mUntag);
                    
                    mUntag.action("Clearing CLASS filters", Integer.toString(siteIds.length));
                    mUntag.setProgressTarget(siteIds.length);
                    ps.getPsTimeFilters().clearFilter(user, tfClass, siteIds, dateFrom, numberOfDays, mUntag);
                    }
                }

            {
                //only clear the site+date combinations that do not appear in the workflow data at all.
                Map<Integer, HashSet<Long>> dates = workflowByDateAndSiteID.getNonWorkflowDatesBySiteID(allStations.getIdsAsArray(), dateFrom, numberOfDays);
                // Clears per site and day only where no workflow entry exists, leaving filters in
                // place on days that have an entry of any status. Sites handled by the previous
                // step reappear here with every date.
                if (dates.size()>0)
                {
                    mUntag.action("Clearing VOL and CLASS filters", dates.size());
                    ps.getPsTimeFilters().clearStationDayFilters(user, tfVol, dates);
                    ps.getPsTimeFilters().clearStationDayFilters(user, tfClass, dates);
                    }
                }
            }
        else
        {
            // No workflow definitions at all. Clear for every site anyhow.
            {
                // In this branch every selected station is cleared for the whole span, with no
                // per-day check.
                String siteIds[] = toString(allStations.getIdsAsArray());
                mUntag.action("Clearing VOL filters", Integer.toString(siteIds.length));
                mUntag.setProgressTarget(siteIds.length);

                ps.getPsTimeFilters().clearFilter(user, tfVol, siteIds, dateFrom, numberOfDays, mUntag);

                mUntag.action("Clearing CLASS filters", Integer.toString(siteIds.length));
                mUntag.setProgressTarget(siteIds.length);
                ps.getPsTimeFilters().clearFilter(user, tfClass, siteIds, dateFrom, numberOfDays, mUntag);
                }
            }

        ////////////////////////////////////////////////// WIM
        if (tfWIM != null && wimLocIds.length>0)
        {
            // WIM clearing runs independently of the workflow branches and uses logging-position
            // IDs as object IDs.
            mUntag.action("Clearing WIM filters", Integer.toString(wimLocIds.length));
            String[] locIdsAsString = toString(wimLocIds);

            ps.getPsTimeFilters().clearFilter(user, tfWIM, locIdsAsString, dateFrom, numberOfDays, mUntag);

            if (untagVehicles)
            {
                mUntag.action("Untagging vehicles", Integer.toString(wimLocIds.length));
                // dateTo_Tags is the inclusive last day computed above.
                ps.getPsVehicle().clearTags(user, wimLocIds, dateFrom, dateTo_Tags, mUntag);
                }
            }
        }

    /**
     * Converts IDs for APIs that take string object IDs, e.g. {12, 305} becomes {"12", "305"}.
     */
    private String[] toString(int[] values)
    {
        String[] result = new String[values.length];
        for (int i=0; i<result.length; i++)
        {
            result[i]=Integer.toString(values[i]);
            }
        return result;
        }

    /** Output from time filters creation */
    public VCW_Filters createFilters(int year, int startMonth, int startDay,
                              int timeIncrement, boolean timeIncrementIsMonthOrDay,
                              String tfVol, String tfClass, String tfWIM,
                              StationList allStations, String tempFileName, File folder,
                              final boolean useLocTimeFiltersForVolume, WimnetProgressMeter meter)
        throws Exception
    {
        // Builds the bundle for the span: it fetches the last published record per station, then
        // for each day and each station writes either a workflow-only row (completed workflow) or
        // the filter rules and alerts derived from that day's metrics.
        final PsQuality psQuality = svc.getPs().getPsQuality();
        final PsPublications psPubs = svc.getPs().getPsPublications();
        final User user = meter.getUser();

        int nothingDays=0, goodDays=0, badDays=0;

        // gcStart advances through the loop; gcEnd only sets the day count. In month mode, 15 Jan
        // plus 1 month gives 15 Feb, which is 31 days.
        GregorianCalendar gcStart = TimeUtils.newCalendar(year, startMonth, startDay);
        GregorianCalendar gcEnd = TimeUtils.newCalendar(year, startMonth, startDay);
        if (timeIncrementIsMonthOrDay)
        {
            gcEnd.add(GregorianCalendar.MONTH, timeIncrement);
            }
        else
        {
            gcEnd.add(GregorianCalendar.DATE, timeIncrement);
            }

        int numberOfDays = TimeUtils.daysDifference(gcStart.getTimeInMillis(), gcEnd.getTimeInMillis());
        
        meter.setProgressTarget(numberOfDays);
        meter.setAddProgressUpdatesToHistory(false);

        VCW_Filters bundle = new VCW_Filters();

        // Names follow <year>_<kind>_<tag>.csv, such as 2023_vol_GROUPA.csv. The year is the start
        // year even when the span crosses into the next year.
        bundle.vol.file = new File(folder, year+"_vol_"+tempFileName+".csv");
        bundle.vol.tfName = tfVol;
        
        bundle.cls.file = new File(folder, year+"_class_"+tempFileName+".csv");
        bundle.cls.tfName = tfClass;
        
        bundle.wim.file = new File(folder, year+"_wim_"+tempFileName+".csv");
        bundle.wim.tfName = tfWIM;
        
        bundle.wfl.file = new File(folder, year+"_wfl_"+tempFileName+".csv");
        // Null when no workflow filter is configured; printWorkflowFiltersAndAlerts then writes
        // nothing to this file.
        bundle.wfl.tfName = dailyWF.getTFName();

        bundle.summaryFile = new File(folder, year+"_summary_"+tempFileName+".csv");

        // Keyed by client ID and filled once before the day loop. A station with no publication
        // stays absent, so its later lookup gives null; the get check avoids refetching when
        // client IDs repeat.
        final Map<String, PublishedAnnualRecord> historicalData = new HashMap<String, PublishedAnnualRecord>();
        for (int s=0; s < allStations.size(); s++)
        {
            String stationID = allStations.get(s).getClientID();

            // Most recent published annual record per station
            PublishedAnnualRecord par = historicalData.get(stationID);
            if (par==null)
            {
                par = getPub(stationID, year, psPubs);
                if (par !=null)
                {
                    historicalData.put(stationID, par);
                    }
                }
            }

        // All five writers are opened before the loop, and the finally block closes them even if a
        // station throws partway through.
        bundle.openPW();
        try
        {
            // Slot 0 holds the VOL rule and slot 1 the CLASS rule. The array is reused across
            // stations and reset to null before each convert call fills it.
            TimeFilterDayRule vol_class_filterRules[] = new TimeFilterDayRule[2]; //null if none  vol, cls
            for (int dayOfMonth=0; dayOfMonth<numberOfDays; dayOfMonth++)
            {
                // One workflow query per day covers all stations; a missing entry counts as not
                // completed.
                final Map<Integer, PATRWorkflowData> wf = this.dailyWF.getDay(allStations.getIdsAsArray(), gcStart.getTimeInMillis());

                for (final TrafficMonitoringStation station:allStations)
                {
                    // A completed station-day gets only a workflow row carrying its stored status
                    // code, with no metrics lookup.
                    final boolean isWFCompleted = isWorkflowCompleted(wf, station.getId());
                    if (!isWFCompleted)
                    {
                        PublishedAnnualRecord par = historicalData.get(station.getClientID());

                        vol_class_filterRules[0]=null;
                        vol_class_filterRules[1]=null;

                        List<TimeFilterDayRule> WIM_filterRules = new ArrayList<TimeFilterDayRule>();
                        // When no metrics exist, a placeholder built with -1 is used so the
                        // workflow row and any tags are still written for that date.
                        StandardDailyQualityMetrics dailyMetrics = getMetricsForStation(station, gcStart, psQuality);
                        if (dailyMetrics==null)
                        {
                            dailyMetrics = new StandardDailyQualityMetrics(station, gcStart.getTimeInMillis(), -1);
                            }//we still need to do this to log station tags and workflow for this date

                        QualityAlertList alerts = new QualityAlertList();

                        dailyMetrics.setStation(station);
                        // Fills the two rule slots, the WIM rule list and the alert list used for
                        // the summary.
                        convertToVolClassWIM_TF(user, dailyMetrics, par, vol_class_filterRules, WIM_filterRules, alerts, useLocTimeFiltersForVolume);

                        printFiltersAndAlerts(station.getClientID(), gcStart, alerts, vol_class_filterRules, WIM_filterRules, bundle, user);

                        if (vol_class_filterRules[0] == null && vol_class_filterRules[1] == null)
                        {
                            goodDays++;
                            }
                        else
                        {
                            badDays++;
                            }
                        }
                    else
                    {
                        //action workflow entry
                        printWorkflowFiltersAndAlerts(station.getClientID(), gcStart, bundle, wf.get(station.getId()).statusCode, user);
                        }
                    }

                // The date advances only after every station is done, so all stations share each
                // day; progress is reported as 1-based day counts.
                gcStart.add(GregorianCalendar.DATE, 1);
                meter.progress(dayOfMonth+1);
                }
            }
        finally
        {
            bundle.close();
            }
        // The writers are closed by this point, so callers can use only the file paths.
        return bundle;
        }

    /**
     * A missing entry returns false, so that station-day is analysed instead of skipped.
     */
    private boolean isWorkflowCompleted(Map<Integer, PATRWorkflowData> wfBySiteID, int siteID)
    {
        PATRWorkflowData wf = wfBySiteID.get(siteID);
        if (wf==null)
        {
            return false;
            }
        return wf.isCompleted();
        }

    /**
     * Physical stations are looked up by ID and client ID; other stations go through the
     * virtual-station metrics query.
     */
    private StandardDailyQualityMetrics getMetricsForStation(TrafficMonitoringStation station,
                                        GregorianCalendar gc, PsQuality psQuality)
        throws Exception
    {
        if (station.isPhysical())
        {
            return psQuality.getDSQCMetrics(station.getId(), station.getClientID(), gc);
            }
        return psQuality.getDSQCMetricsForVirtual(station, gc);
        }

    private void convertToVolClassWIM_TF(User user, StandardDailyQualityMetrics today, PublishedAnnualRecord historicalData,
                                        TimeFilterDayRule[] vol_classTF, List<TimeFilterDayRule> WIM_TF, QualityAlertList usedAffectsStation,
                                        boolean useLocTimeFiltersForVolume)
        throws Exception
    {
        // Gives the analysis the most recent published record, which may be null when getPub found
        // none.
        today.setLastValues(historicalData);

        QualityOverviewReportResult res = new QualityOverviewReportResult();
        res.analyseStation(user, today);

        QCForPermanentStations.QCForPermDisplayOptions options = new QCForPermanentStations.QCForPermDisplayOptions(user);
        // The flag passed to toStationLevelAlerts includes location errors that affect the station
        // in the station-level alert strings.
        options.addLocationErrorAffectingStationToStationTF = true;

        QCForPermanentStations.QualityAlertStrings allStationLevelAlerts = QCForPermanentStations.QualityAlertStrings.toStationLevelAlerts(today, options.addLocationErrorAffectingStationToStationTF);
        
        // These sets only decide whether a VOL or CLASS rule is made; the rule descriptions come
        // from allStationLevelAlerts, not from these IDs.
        HashSet<String> volDescriptionItems = new HashSet<String>();
        HashSet<String> classDescriptionItems = new HashSet<String>();
        
        // Station-level alerts are sorted first, with no WIM holders passed in.
        sortAlertList(today.getAffectsStationAlerts(), volDescriptionItems, classDescriptionItems, null, null, usedAffectsStation);
        for (int i=0; i<today.numberOfLanes(); i++)
        {
            HashSet<String> wimDescriptionItems = new HashSet<String>();
            // Each lane gets a fresh rule. sortAlertList sets its object ID from that lane's
            // location alerts, and the rule is kept only when at least one such alert set it.
            TimeFilterDayRule wimTF = new TimeFilterDayRule();

            sortAlertList(today.getLaneCheck(i).getAlertsAffectingThisLocation(), volDescriptionItems, classDescriptionItems,
                                wimDescriptionItems, wimTF, usedAffectsStation);
            if (wimTF.getObjectId()!=null)
            {
                // Each rule covers one day starting at the metrics date.
                wimTF.setDay(today.fromDate, 1);
                wimTF.setDescription_PIPEDELIM(wimDescriptionItems);
                WIM_TF.add(wimTF);
                }
            }

        //add problems
        if (volDescriptionItems.size()>0)
        {
            // The VOL rule is keyed by station ID and written to the VOL CSV.
            vol_classTF[0] = new TimeFilterDayRule();
            vol_classTF[0].setObjectId(today.getStationId());
            vol_classTF[0].setDay(today.fromDate, 1);
            vol_classTF[0].setDescription_PIPEDELIM(allStationLevelAlerts.getVolumeStringArrayWithLocationIds());

            if (useLocTimeFiltersForVolume)
            {
                // Per-location volume rules go into the WIM list, so they are written to the WIM
                // CSV under the WIM filter name.
                ArrayList<Integer> locIds = allStationLevelAlerts.getVolumeLocIDs();
                for (int locID:locIds)
                {
                    TimeFilterDayRule rule = new TimeFilterDayRule();
                    rule.setObjectId(locID);
                    rule.setDay(today.fromDate, 1);
                    rule.setDescription_PIPEDELIM(allStationLevelAlerts.getVolumeStringArrayWithLocationIds());//note, this is NOT setDescription() but setDescription_PIPEDELIM()
                    WIM_TF.add(rule);
                    }

                //extend WIM filters to all lanes of the station on this date
                if (allStationLevelAlerts.affectsWholeStation())
                {
                    // Every logging position of the station gets a rule with the whole-station
                    // description. These can share locations with the per-location rules added
                    // just above.
                    for (int locid:today.getStation().getLoggingPositions().toArray())
                    {
                        TimeFilterDayRule rule = new TimeFilterDayRule();
                        rule.setObjectId(locid);
                        rule.setDay(today.fromDate, 1);
                        rule.setDescription(allStationLevelAlerts.rulesAffectingWholeStation());
                        WIM_TF.add(rule);
                        }
                    }
                }
            }

        if (classDescriptionItems.size()>0)
        {
            // The CLASS rule is keyed by station ID, one day long, described with the class alert
            // strings.
            vol_classTF[1] = new TimeFilterDayRule();
            vol_classTF[1].setObjectId(today.getStationId());
            vol_classTF[1].setDay(today.fromDate, 1);
            vol_classTF[1].setDescription_PIPEDELIM(allStationLevelAlerts.getClassStringArrayWithLocationIds());
            }
        }

    /** 
     * Tag as completed for the DWF
     *
     * @param tfVol name of VOL TF or null if DWF only.  Time filters are deleted.
     *
     * @param tfClass name of CLASS TF or null if DWF only.  Time filters are deleted.
     */
    public void completeDay(int siteID, long dateFrom, String tfVol, String tfClass, WimnetProgressMeter meter)
        throws Exception
    {
        // The workflow entry is marked completed first, then the VOL and CLASS filters are cleared
        // for that one site and one day; a null filter name skips that filter.
        getDailyWorkflow().completeDay(siteID, dateFrom, meter.getUser());

        final String siteIds[] =new String[]{Integer.toString(siteID)};
        if (tfVol != null)
        {
            svc.getPs().getPsTimeFilters().clearFilter(meter.getUser(), tfVol, siteIds, dateFrom, 1, meter);
            }

        if (tfClass != null)
        {
            svc.getPs().getPsTimeFilters().clearFilter(meter.getUser(), tfClass, siteIds, dateFrom, 1, meter);
            }
        }

    /** DWF workflow stored in TimeFilters. */
    public static class DailyWorkflow
    {
        /**
         * The time-filter store is captured at construction. getTFName re-reads the configuration
         * on each call, so every read and write uses the filter name current at that moment.
         */
        private PsTimeFilters ps;
        private final WimnetServiceImpl svc;

        private DailyWorkflow(WimnetServiceImpl svc)
        {
            this.ps=svc.getPs().getPsTimeFilters();
            this.svc=svc;
            }

        /**
         * A null name means no workflow filter is configured; isActive is built on that.
         */
        public String getTFName()
        {
            return svc.getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_PATRWorkflow();
            }

        public boolean isActive()
        {
            return getTFName()!=null;
            }

        /**
         * Any exception, including a missing rule or an unparseable description, yields null.
         */
        public PATRWorkflowData getDay(int siteID, long date)
        {
            try
            {
                TimeFilterDayRule day = ps.getForStation(getTFName(), siteID, date);
                return PATRWorkflowData.parse(day.getDescription());
                }
            catch (Exception ex)
            {
                return null;
                }
            }

        /**
         * Object IDs are parsed as integer site IDs. Rules with non-numeric IDs or unparseable
         * descriptions are skipped, so the map can hold fewer entries than there are rules.
         */
        public Map<Integer, PATRWorkflowData> getDay(int siteIDs[], long date)
            throws Exception
        {
            HashMap<Integer, PATRWorkflowData> result = new HashMap<Integer, PATRWorkflowData>();

            List<TimeFilterDayRule> dayRules;

            dayRules = ps.getForStationsInList(getTFName(), date, siteIDs);
            for (TimeFilterDayRule day:dayRules)
            {
                try
                {
                    result.put(Integer.parseInt(day.getObjectId()), PATRWorkflowData.parse(day.getDescription()));
                    }
                catch (Exception ex)
                {
                    // unparseable entries are skipped
                    }
                }
            return result;
            }

        /**
         * Copies the list into an array for the array overload; a null element fails when unboxed.
         */
        public Map<Integer, PATRWorkflowData> getDay(List<Integer> siteIDs, long date)
            throws Exception
        {
            int siteids[] = new int[siteIDs.size()];
            for (int i=0; i<siteIDs.size(); i++)
            {
                siteids[i]=siteIDs.get(i);
                }
            return getDay(siteids, date);
            }

        /**
         * Same parsing as the array overload, over every station that has a rule on that date.
         */
        public Map<Integer, PATRWorkflowData> getDay(long date)
            throws Exception
        {
            HashMap<Integer, PATRWorkflowData> result = new HashMap<Integer, PATRWorkflowData>();

            List<TimeFilterDayRule> dayRules;

            dayRules = ps.getForStations(getTFName(), date);
            for (TimeFilterDayRule day:dayRules)
            {
                try
                {
                    result.put(Integer.parseInt(day.getObjectId()), PATRWorkflowData.parse(day.getDescription()));
                    }
                catch (Exception ex)
                {
                    // unparseable entries are skipped
                    }
                }
            return result;
            }

        /**
         * False both when the entry is missing or unreadable and when it exists but is not
         * completed.
         */
        public boolean isCompleted(int siteID, long date)
        {
            PATRWorkflowData wf = getDay(siteID, date);
            if (wf!=null && wf.isCompleted())
            {
                return true;
                }

            return false;
            }

        public void completeDay(int siteID, long date, User user)
            throws Exception
        {
            // A zero date is rejected before anything is written.
            if (date==0)
            {
                throw new Exception("Invalid input date: " + date);
                }

            String filterGroupName = getTFName();
            // A fresh record stamped with the current time and the user, so any previous status or
            // assignment on that day is replaced.
            PATRWorkflowData wf = new PATRWorkflowData();
            wf.actionDate = TimeUtils.now(true);
            wf.setCompleted();
            wf.userName = user.getName();

            TimeFilterDayRule existing=null;
            try
            {
                // A failed lookup is treated as no existing rule, so a new one is created instead
                // of edited.
                existing = ps.getForStation(filterGroupName, siteID, date);
                }
            catch (Exception ex)
            {
                // no existing entry
                }

            if (existing != null)
            {
                existing.setDescription(wf.toString());
                ps.editForStation(user, existing);
                }
            else
            {
                ps.setForStation(user, filterGroupName, siteID, date, wf.toString());
                }
            }

        /**
         * Requires an existing readable rule and throws otherwise. It keeps the other parsed
         * fields, sets the status code to 0 and writes back through setForStation.
         */
        public void resetDay(User user, int siteID, long date)
            throws Exception
        {
            String filterGroupName = getTFName();
            TimeFilterDayRule day = ps.getForStation(filterGroupName, siteID, date);
            PATRWorkflowData wf = PATRWorkflowData.parse(day.getDescription());
            wf.statusCode=0;
            ps.setForStation(user, filterGroupName, siteID, date, wf.toString());
            }

        /**
         * Overwrites the day's entry with a new record assigned to the user.
         */
        public void assignDay(int siteID, long date, User user)
            throws Exception
        {
            PATRWorkflowData wf = PATRWorkflowData.createAssignedTo(user.getName());

            String filterGroupName = getTFName();
            ps.setForStation(user, filterGroupName, siteID, date, wf.toString());
            }

        /**
         * Keeps only sites that have an entry which is not completed; sites with no entry are
         * dropped as well. Input [1,2,3], where 1 is completed, 2 is assigned and 3 has none,
         * becomes [2].
         */
        public void removeCompletedStations(List<Integer> input_output, long date)
            throws Exception
        {
            Map<Integer, PATRWorkflowData> dayOfCompletedSites = getDay(input_output, date);

            ArrayList<Integer> newList = new ArrayList<Integer>();
            for (Map.Entry<Integer, PATRWorkflowData> e:dayOfCompletedSites.entrySet())
            {
                if (!e.getValue().isCompleted())
                {
                    newList.add(e.getKey());
                    }
                }
            input_output.clear();
            input_output.addAll(newList);
            }
        }
    
    /** 
     * Add all alerts affecting the station in used List. 
     */
    private void sortAlertList(QualityAlertList investigatedAlerts, HashSet<String> volDescriptionItems,
            HashSet<String> classDescriptionItems, HashSet<String> wimDescriptionItems, TimeFilterDayRule WIM_TF, QualityAlertList usedAffectsStation)
    {
        // Station-affecting alerts are appended to the used list and their IDs sorted into the VOL
        // or CLASS set; other data kinds add nothing to either set. Any other alert sets WIM_TF's
        // object ID to its location and adds its ID to the WIM set, so when several such alerts
        // exist the last one's location wins.
        for (QualityAlert qa : investigatedAlerts)
        {
            if (qa.affectsStation())
            {
                usedAffectsStation.add(qa);
                switch (qa.getAffectedData())
                {
                    case VOLUME:
                        volDescriptionItems.add(qa.getId());
                        break;

                    case CLASS:
                        classDescriptionItems.add(qa.getId());
                        break;

                    default:
                        break;
                    }
                }
            else
            {
                WIM_TF.setObjectId(qa.locationAffected());
                wimDescriptionItems.add(qa.getId());
                continue;
                }
            }
        }

    /**
     * Finds the most recent "aadt" publication before the year for the station, then loads the
     * full record for that publication's year; any exception yields null.
     */
    private PublishedAnnualRecord getPub(String stationId, int priorToYear, PsPublications psPubs)
    {
        try
        {
            AnnualPublicationStationRecord apsr = psPubs.getMostRecentPublication(priorToYear, stationId, "aadt", new int[0]);
            return psPubs.getRecord(stationId, apsr.getYear());
            }
        catch (Exception ex)
        {
            return null;
            }
        }

    /**
     * Formats the date column of the summary CSV, e.g. 2023/03/05; this one instance is used by
     * every summary write on this object.
     */
    private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd");

    private void printFiltersAndAlerts(String stationId, GregorianCalendar gc, QualityAlertList allAlertsTriggered,
                            TimeFilterDayRule[] vol_classFilterRules, List<TimeFilterDayRule> WIM_filterRules,
                            VCW_Filters bundle, User user)
        throws Exception
    {
        // VOL and CLASS rules are written with the station client ID and -1 in the numeric ID
        // argument.
        if (vol_classFilterRules[0]!=null)
        {
            TimeFiltersDownload.writeRuleAsCSV(bundle.vol.tfOutputs, vol_classFilterRules[0], stationId, -1, bundle.vol.tfName, 0);
            }

        if (vol_classFilterRules[1]!=null)
        {
            TimeFiltersDownload.writeRuleAsCSV(bundle.cls.tfOutputs, vol_classFilterRules[1], stationId, -1, bundle.cls.tfName, 0);
            }

        // WIM rules are written by numeric location ID, parsed from each rule's object ID, with no
        // station ID.
        for (TimeFilterDayRule rule: WIM_filterRules)
        {
            TimeFiltersDownload.writeRuleAsCSV(bundle.wim.tfOutputs, rule, null, Integer.parseInt(rule.getObjectId()), bundle.wim.tfName, 0);
            }

        // Every analysed station-day gets a workflow row with status 1, even when it produced no
        // alerts.
        printWorkflowFiltersAndAlerts(stationId, gc, bundle, 1, user);

        // Each summary line reads stationId,date,alertId,locid,interpretation, with locid 0 when
        // the alert does not affect a location. Flushing after each line keeps the file current.
        for (QualityAlert qa : allAlertsTriggered)
        {
            int locid = qa.affectsLocation() ? qa.locationAffected() : 0;
            bundle.summaryOutput.println(stationId +","+ sdf.format(gc.getTime())+","+qa.getId()+","+locid+","+ qa.interpret());
            bundle.summaryOutput.flush();
            }
        }

    private void printWorkflowFiltersAndAlerts(String stationId, GregorianCalendar gc,
                                                VCW_Filters bundle, int statusCode, User user)
        throws Exception
    {
        // The rule is built from the day's millis, and its description is a QC workflow record
        // carrying the user and status code.
        TimeFilterDayRule tfdr = new TimeFilterDayRule(gc.getTimeInMillis());
        tfdr.setDescription(PATRWorkflowData.createQC(user.getName(), statusCode).toString());
        if (bundle.wfl.tfName!=null)
        {
            TimeFiltersDownload.writeRuleAsCSV(bundle.wfl.tfOutputs, tfdr, stationId, -1, bundle.wfl.tfName, 0);
            }
        }

    /**
     * One CSV target. file must be set before openPW, and PrintWriter creates the file or
     * truncates an existing one.
     */
    public class FilterBundle implements Closeable
    {
        public File file;
        public PrintWriter tfOutputs;
        public String tfName;
        
        public void openPW()
            throws Exception
        {
            tfOutputs = new PrintWriter(file);
            }
        
        @Override
        public void close()
        {
            tfOutputs.close();
            }
        }

    /**
     * Groups the four filter targets with the summary file. openPW opens them in order vol, class,
     * wim, wfl, then summary, and close shuts them in the same order.
     */
    public class VCW_Filters implements Closeable
    {
        public File summaryFile;
        public PrintWriter summaryOutput;
        public final FilterBundle vol = new FilterBundle();
        public final FilterBundle cls = new FilterBundle();
        public final FilterBundle wim = new FilterBundle();
        public final FilterBundle wfl = new FilterBundle();
        
        public void openPW()
            throws Exception
        {
            vol.openPW();
            cls.openPW();
            wim.openPW();
            wfl.openPW();
            summaryOutput = new PrintWriter(summaryFile);
            }
        
        @Override
        public void close()
        {
            vol.close();
            cls.close();
            wim.close();
            wfl.close();
            // The summary writer can be null when openPW did not get as far as creating it.
            if (summaryOutput!=null)
            {
                summaryOutput.close();
                }
            }
        }
    }
