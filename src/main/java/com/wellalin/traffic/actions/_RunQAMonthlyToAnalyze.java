/*
 * Runs a monthly quality check for either every station of a site group or a single station, and
 * writes one monthly QC file per station. The request's year and month become an
 * ExecMonthlyQCParams holding the month's time span and weekday layout. For each station a
 * StationDayHourTotals filter is given the month's tallies and buckets volumes and tally counts
 * per logging position, day of month and hour in LocationDayHourTotals. getMetrics then copies the
 * filled cells into a StandardMonthlyQualityMetrics, which is written. Each station runs under its
 * own progress meter, which is completed even when that station fails.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.qa.atr.monthly.StandardMonthlyQualityMetrics;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * <p>
 * Execute quality check for a given month and write the monthly QC file for each station.
 * </p>
 */
public class _RunQAMonthlyToAnalyze extends WIMNetAction {

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper req, WimnetProgressMeter meter) throws Exception {
        // Year and month are required, and the params are built first because their constructor
        // derives the date range and weekday tables shared by every station.
        ExecMonthlyQCParams params = new ExecMonthlyQCParams(req.assertInt("_yearfrom"), req.assertInt("_monthfrom"));
        params.setGroup(req.assertString("_sitegroup"));
        // ownersiteid is read without assertion, so it may be null; it is only used when the site
        // group name is blank.
        params.setStationID(req.getParameter("ownersiteid"));

        doProcess(req.getUser(), params, meter);

        return null;
    }

    private void doProcess(User user, ExecMonthlyQCParams params, WimnetProgressMeter meter) throws Exception {

        StationList allStations = new StationList();
        // A non-blank group name selects all stations of that group; a blank or all-space name
        // falls back to the single station found by ownersiteid.
        if (params.groupName.trim().length() > 0) {
            SiteGroup stationGroup = super.getWimnetService().getPs().getPsSitegroup().getSiteGroup(params.groupName);
            meter.action("Selecting stations", stationGroup.getDescription());

            super.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, params.groupName,
                    true, true, -1, allStations);
        }
        else {
            TrafficMonitoringStation tms = super.getWimnetService().getPs().getPsSite()
                    .getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID_TMGID, params.stationID, true);
            allStations.add(tms);
        }

        // set a total for the progress meter, and set the meter to NOT remember
        // the progress updates
        meter.setAddProgressUpdatesToHistory(false);
        // The target is the station count, so with 12 stations the reported progress runs from 0
        // to 11 as each station starts.
        meter.setProgressTarget(allStations.size());
        meter.action("Analyzing stations for QC issues", allStations.size());

        int i = 0;
        for (TrafficMonitoringStation station : allStations) {

            // i is reported before the station is processed, so the value is the number of
            // stations already finished.
            meter.progress(i++);

            // Each station gets a fresh meter that is passed to the tally reader and to the QC
            // file writer, and its user is the one the file is written for.
            WimnetProgressMeter m = super.getWimnetService().newProgressMeter(this, user);

            try {
                doStation(params, station, m);
            }
            finally {
                // Completing in finally closes the per-station meter even when doStation throws;
                // the exception still propagates and ends the loop, so later stations are not
                // processed.
                m.completed();
            }
        }
    }

    /**
     * <p>
     * Reads the station's tallies for the month, builds the quality metrics and writes the monthly QC file.
     * </p>
     * 
     * @return the collected totals, or null if the station has no logging positions
     * @throws Exception
     */
    private StationDayHourTotals doStation(ExecMonthlyQCParams params, TrafficMonitoringStation station, WimnetProgressMeter meter)
            throws Exception {

        // Stations without logging positions produce no QC file, and this early return means
        // StationDayHourTotals is only built with at least one location, which
        // getNumberOfDaysInMonth relies on.
        int[] locids = station.getLoggingPositions().toArray();

        if (locids.length == 0) {
            return null;
        }

        // filter that breaks the tallies down to [loc][day of month][hour]
        PsVehicleTallies.PsExportTallies ps = super.getWimnetService().getPs().getPsVehicleTallies().getProducer(station, meter);

        // params.month goes to TimeUtils.newCalendar unchanged but to the metrics as month + 1, so
        // the metrics use a month number one higher than the calendar call.
        StationDayHourTotals filter = new StationDayHourTotals(station, //
                params.year, params.month + 1, params.dayOfWeekForEachDayInMonth, params.expectedTallyCountPerDOW);

        // Reads tallies from dateFrom to dateTo with the filter supplied, so that through its
        // doFilter the month's tallies accumulate in locTotals before getMetrics is called below.
        ps.getTallies(params.dateFrom, params.dateTo, true,
                "numvehs", true, filter);

        // build the metrics from the collected totals
        StandardMonthlyQualityMetrics metrics = filter.getMetrics();

        // all metrics are written, right or wrong
        super.getWimnetService().getPs().getPsQuality().writeMonthlyQCFile(meter.getUser(), metrics);

        return filter;
    }

    /**
     * <p>
     * Date range and day-of-week layout of the month to check.
     * </p>
     */
    public static class ExecMonthlyQCParams {

        public final int month;
        public final int year;
        /**
         * Index d holds the Calendar.DAY_OF_WEEK (SUNDAY = 1 to SATURDAY = 7) of day d + 1, and
         * the array length is the month's day count.
         */
        public final int[] dayOfWeekForEachDayInMonth;
        /**
         * Index dow - 1 counts how often that weekday occurs in the month, so the seven entries
         * always sum to the number of days.
         */
        public final int[] expectedTallyCountPerDOW;
        /**
         * dateFrom is the calendar time TimeUtils.newCalendar gives for day 1, and dateTo is that
         * time moved one month later.
         */
        public final long dateFrom, dateTo;

        private String groupName, stationID;

        public ExecMonthlyQCParams(int year, int month) {
            this.year = year;
            this.month = month;

            GregorianCalendar gc = TimeUtils.newCalendar(year, month, 1);
            dateFrom = gc.getTimeInMillis();

            expectedTallyCountPerDOW = new int[7];
            // getActualMaximum gives the real length of this month, for example 28 or 29 for
            // February depending on the year.
            dayOfWeekForEachDayInMonth = new int[gc.getActualMaximum(Calendar.DAY_OF_MONTH)];
            for (int d = 0; d < dayOfWeekForEachDayInMonth.length; d++) {
                gc.set(Calendar.DAY_OF_MONTH, d + 1);
                dayOfWeekForEachDayInMonth[d] = gc.get(Calendar.DAY_OF_WEEK);
                // For a 31-day month whose day 1 is a Wednesday (DAY_OF_WEEK 4), days 1, 8, 15, 22
                // and 29 are Wednesdays, and the loop leaves indices 3, 4 and 5 (Wednesday to
                // Friday) at 5 and the other four at 4.
                expectedTallyCountPerDOW[gc.get(Calendar.DAY_OF_WEEK) - 1]++;
            }

            // Going back to day 1 before adding a month keeps dateTo on day 1 of the next month;
            // adding from the last day would give the same day number clamped to the next month's
            // length.
            gc.set(Calendar.DAY_OF_MONTH, 1);

            gc.add(Calendar.MONTH, 1);
            dateTo = gc.getTimeInMillis();
        }

        public void setGroup(String value) {
            this.groupName = value;
        }

        public void setStationID(String stationID) {
            this.stationID = stationID;
        }

    }

    /**
     * Vehicle filter that puts each tally's vehicle count into the LocationDayHourTotals of its
     * logging position and afterwards turns these buckets into a StandardMonthlyQualityMetrics.
     */
    class StationDayHourTotals extends VehicleFilter {

        private int countTallies = 0;

        private final StandardMonthlyQualityMetrics _metrics;
        public final LocationDayHourTotals[] locTotals;

        private StationDayHourTotals(TrafficMonitoringStation station, int year, int month, int[] dayOfWeekForEachDayInMonth,
                int[] expectedTallyCountPerDOW) {

            int[] locIds = station.getLoggingPositions().toArray();

            // locTotals index i belongs to logging position i, in the order getLoggingPositions
            // returns them.
            locTotals = new LocationDayHourTotals[locIds.length];
            for (int i = 0; i < locTotals.length; i++) {
                locTotals[i] = new LocationDayHourTotals(locIds[i], dayOfWeekForEachDayInMonth, expectedTallyCountPerDOW);
            }
            _metrics = new StandardMonthlyQualityMetrics(station, year, month, expectedTallyCountPerDOW);
        }

        @Override
        protected boolean doFilter(WimnetTally tally) throws Exception {
            countTallies++;

            // The tally time is split into a 1-based day of month and an hour from 0 to 23, which
            // addCount maps to row dayOfMonth - 1 and column hour.
            GregorianCalendar gc = TimeUtils.newCalendar(tally.getTime());
            int dayOfMonth = gc.get(Calendar.DAY_OF_MONTH);
            int hour = gc.get(Calendar.HOUR_OF_DAY);

            // add to metrics
            int index = getIndexOfLocID(tally.getLocId());
            // A negative index means the loc id matched none of the station's locs, so the tally
            // is skipped; true is returned in both cases.
            if (index < 0) {
                // tally for a loc-id not on this station
                return true;
            }
            locTotals[index].addCount(dayOfMonth, hour, tally.getVehCount());

            return true;
        }

        /**
         * Linear search over the locs of the metrics' station; the position found is used as the
         * index into locTotals, so both lists must list the locations in the same order.
         */
        private int getIndexOfLocID(int locid) {
            for (int i = 0; i < _metrics.getStation().numberOfLocs(); i++) {
                if (_metrics.getStation().locs[i].getId() == locid) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Rebuilds the metrics on each call: init runs first, then every day and hour that got at
         * least one tally is copied in, so hours without tallies stay as init left them instead of
         * being written as zero volume.
         */
        public synchronized StandardMonthlyQualityMetrics getMetrics() {

            _metrics.init();

            for (LocationDayHourTotals lt : locTotals) {
                // dom runs from 1 up to and including the day count because LocationDayHourTotals
                // takes 1-based days; a 30-day month gives dom 1 to 30, which reads rows 0 to 29.
                for (int dom = 1; dom < getNumberOfDaysInMonth() + 1; dom++) {
                    for (int hour = 0; hour < 24; hour++) {
                        if (lt.hasCountForDOMonth(dom, hour)) {
                            int tallyCount = lt.getCountForDOMonth(dom, hour);
                            _metrics.setDOMonthTally(lt.locID, dom, hour, tallyCount);
                        }
                    }
                }
            }

            for (LocationDayHourTotals lt : locTotals) {
                StandardMonthlyQualityMetrics.LocationMonthlyQualityMetrics m = _metrics.getLaneCheckFromLocID(lt.locID);
                lt.setLocationMonthlyQualityMetrics(m);
            }

            return _metrics;
        }

        private int getNumberOfDaysInMonth() {
            // Every location is built from the same weekday array, so the row count of the first
            // one is the month length for all of them.
            return locTotals[0].getNumberOfDaysInMonth();
        }

        private int getNumberOfDayOfWeekWithData(int dow, int hour) {
            int result = Integer.MAX_VALUE;
            for (int i = 0; i < _metrics.numberOfLanes(); i++) {
                int test = locTotals[i].getDaysCompleteData(dow, hour);
                if (test < result) {
                    result = test;
                }
            }
            return result;
        }

        /**
         * 
         * @param dow
         *            MONDAY = 2
         * @param hour
         * @return
         */
        public int getCountForDOWeek(int dow, int hour) {
            // Adds up the whole month's volume of every lane for one weekday and hour; lanes whose
            // Monday totals at hour 8 are 100 and 120 give 220 for dow 2, hour 8.
            int result = 0;
            for (int i = 0; i < _metrics.numberOfLanes(); i++) {
                int X = locTotals[i].getCountForDOWeek(dow, hour);
                result += X;
            }
            return result;
        }

        /**
         * 
         * @param dom
         *            Day of month, first = 1.
         * @param hour
         * @return
         */
        public int getCountForDOMonth(int dom, int hour) {
            // Same lane-by-lane sum, but for a single 1-based day and an hour.
            int result = 0;
            for (int i = 0; i < _metrics.numberOfLanes(); i++) {
                int X = locTotals[i].getCountForDOMonth(dom, hour);
                result += X;
            }
            return result;
        }

    }

    /**
     * <p>
     * Holds vehicle volumes and tally counts for a given location (lane) for the month, divided by day-of-month
     * and hour 0..23.
     * </p>
     * 
     */
    public class LocationDayHourTotals {

        public final int locID;
        /**
         * Both arrays are indexed as [day of month - 1][hour]: volumes hold summed vehicle counts
         * and numTallies how many tallies contributed, so a zero volume with a tally count above
         * zero still counts as data.
         */
        public final int[][] hourlyVolumesInMonth;
        public final int[][] numTallies;

        /**
         * All locations share the arrays of the one ExecMonthlyQCParams rather than holding their
         * own.
         */
        private final int[] dayOfWeekForEachDayInMonth, expectedTallyCountPerDOW;

        private LocationDayHourTotals(int locid, int[] dayOfWeekForEachDayInMonth, int[] expectedTallyCountPerDOW) {
            this.locID = locid;
            hourlyVolumesInMonth = new int[dayOfWeekForEachDayInMonth.length][24];
            numTallies = new int[dayOfWeekForEachDayInMonth.length][24];
            this.dayOfWeekForEachDayInMonth = dayOfWeekForEachDayInMonth;
            this.expectedTallyCountPerDOW = expectedTallyCountPerDOW;
        }

        /**
         * Counts the days of the given weekday that had at least one tally in that hour; with five
         * Wednesdays, two of them without a tally at hour 3, dow 4 and hour 3 give 3.
         */
        public int getDaysCompleteData(int dow, int hour) {
            int result = 0;
            for (int dayOfMonth = 0; dayOfMonth < dayOfWeekForEachDayInMonth.length; dayOfMonth++) {
                if (dayOfWeekForEachDayInMonth[dayOfMonth] == dow) {
                    if (numTallies[dayOfMonth][hour] > 0) {
                        result++;
                    }
                }
            }
            return result;
        }

        public void addCount(int dayOfMonth, int hour, int vehcount) {
            // A dayOfMonth outside 1 to the day count, or an hour outside 0 to 23, throws
            // ArrayIndexOutOfBoundsException.
            hourlyVolumesInMonth[dayOfMonth - 1][hour] += vehcount;
            numTallies[dayOfMonth - 1][hour]++;
        }

        /**
         * 
         * @param dow
         *            MONDAY = 2
         * @param hour
         * @return
         */
        public int getCountForDOWeek(int dow, int hour) {
            int result = 0;

            for (int dayOfMonth = 0; dayOfMonth < numTallies.length; dayOfMonth++) {
                if (dayOfWeekForEachDayInMonth[dayOfMonth] == dow) {
                    result += hourlyVolumesInMonth[dayOfMonth][hour];
                }
            }
            return result;
        }

        /**
         * 
         * @param dayOfMonth
         *            Day of month (1..31)
         * @param hour
         * @return
         */
        public int getCountForDOMonth(int dayOfMonth, int hour) {
            // Returns 0 when no tally arrived for the cell; hasCountForDOMonth tells that case
            // apart from a real zero volume.
            return hourlyVolumesInMonth[dayOfMonth - 1][hour];
        }

        public boolean hasCountForDOMonth(int dayOfMonth, int hour) {
            return numTallies[dayOfMonth - 1][hour] > 0;
        }

        public void setLocationMonthlyQualityMetrics(StandardMonthlyQualityMetrics.LocationMonthlyQualityMetrics m) {

            for (int dayOfMonth = 0; dayOfMonth < dayOfWeekForEachDayInMonth.length; dayOfMonth++) {
                for (int hour = 0; hour < 24; hour++) {
                }
            }
        }

        public int getNumberOfDaysInMonth() {
            return numTallies.length;
        }

    }

}
