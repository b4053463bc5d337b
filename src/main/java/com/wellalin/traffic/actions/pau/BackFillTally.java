/*
 * Writes placeholder tallies for the hours missing on one day at one station. doPerform finds the
 * station and parses the date, then backFillDay exports that day's tallies through a DayOfTallies
 * filter. The filter records which hour and position slots already have a tally, and
 * getMissingHours turns each empty slot into a new tally. getHoles groups those tallies into runs
 * of consecutive hours. Each run is written as one raw traffic data file, with every total set to
 * the fill value, into the source folder of the user's count backfill data source for that year.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.ixnovia.io.StringTool;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class BackFillTally extends WellalinSystemCommand {

    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "backfilldate";
        result.summaryInfo = "Fills missing tallies in one day";
        result.contextInfo = "Use this to fill hours missing in a day.  The day must have at least one recorded tally.";
        result.isLongRunning = false;
        result.shouldLog = true;
        result.returnValue = null;
        result.since = 79;
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }


    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "stationid,date");
        out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station ID");
        out.printHelpParameter("date", ParamRequiredStatus.always, "Date. Format is yyyy-MM-dd");

        out.printExample(getCommand(), "123,2016-03-01", "Create tallies for station 123 on March 1, 2016",null);
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, command.getParam(0), true);
        // For "2016-03-01" this yields {2016, 3, 1}.
        int[] ymd = StringTool.splitInt(command.getParam(1),"-");
        // Every generated tally carries this value as its motorized total.
        int fillvalue = 9999;
        backFillDay(env.getUser(), station, ymd,fillvalue,meter);
        return null;
    }
    public void backFillDay(User user, TrafficMonitoringStation station, int[] ymd, int fillvalue, WimnetProgressMeter meter) throws Exception {
        // Calendar months start at zero, so March (3) becomes 2; the query range runs from
        // midnight to midnight of the next day.
        GregorianCalendar gc = TimeUtils.newCalendar(ymd[0],ymd[1]-1,ymd[2]);
        long dateFrom = gc.getTimeInMillis();
        gc.add(Calendar.DATE,1);
        long dateTo = gc.getTimeInMillis();

        int[] locids = station.getMonitoredPositions().toArray();

        DayOfTallies tallies = new DayOfTallies(dateFrom, station);
        PsVehicleTallies.PsExportTallies export = getService().getPs().getPsVehicleTallies().getProducer(locids, meter);
        export.getTallies(dateFrom,dateTo,true,null,false,tallies);
        // earliestTally keeps its start value of 24 only when the filter received no tally, so a
        // day with no data at all is rejected.
        if (tallies.earliestTally == 24) {
            super.throwException("This day has no data");
        }

        List<WimnetTally> missingTallies = tallies.getMissingHours();

        List<List<WimnetTally>> holes = getHoles(missingTallies);

       int numberOfHoles = holes.size();
       // The backfill data source is chosen by user name and year, and its source folder is
       // created if it does not exist yet.
       DataSource ds = getService().getDataloader().getCountBackfillDataSource(user.getName(),ymd[0]);

       File dir = ds.getProps().getSourceFolder();
       dir.mkdirs();
       // Each hole becomes its own output file, named after the hole's start time.
       for (int fileNum = 0; fileNum < numberOfHoles; fileNum ++) {
            List<WimnetTally> hole = holes.get(fileNum);
            // a day without missing hours yields a single empty hole
            if (hole.isEmpty()) {
                continue;
            }
            long[] startEnd = getStartEnd(hole);
            RawTrafficData data = new RawTrafficData();
            data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
            data.header.T.TD= TallyDurationEnum.hr;

            data.header.S.SR.setStartTime(startEnd[0]);
            // The end time is the last missing hour plus one hour so that hour is covered. For
            // example, a hole from 02:00 to 04:00 gets the range 02:00 to 05:00.
            data.header.S.SR.setEndTime(startEnd[1]+ TimeUtils.MSEC_IN_HOUR);
            for (WimnetTally wt : hole) {
                data.header.S.addChannel(wt.getChannel());
                // A channel is added to the header once per tally, so a hole spanning several
                // hours adds the same channel several times.
                VehicleTallyRec vtr = data.header.T.create(wt.getChannel(),0,wt.getTime());
                vtr.trafficmonitoring.totalMotorized = fillvalue;
                data.addTally(vtr);
            }


            RawTrafficDataFilename fileName = RawTrafficDataFilename.create(station.getClientID(), TimeUtils.newCalendar(startEnd[0]),0);
            File outFile = new File(dir,fileName.toString());

            RawTrafficDataFileTXTEncoder.writeData(outFile, data);
        }
    }
    private long[] getStartEnd(List<WimnetTally> tallies) {
        // Starts at the extreme values so the first time replaces both bounds; an empty list
        // returns {Long.MAX_VALUE, Long.MIN_VALUE} unchanged.
        long[] result = {Long.MAX_VALUE,Long.MIN_VALUE};
        for (WimnetTally wt : tallies) {
            long time = wt.getTime();
            if (time > result[1]) {
               result[1] = time;
            }
            if (time < result[0]) {
                result[0] = time;
            }
        }
        return result;
    }
    /**
     * Walks the sorted tallies with an hourly cursor. A tally at the cursor time joins the current
     * hole, and one exactly an hour later advances the cursor and joins it too. Any other time
     * starts a new hole at that time. For times 01:00, 02:00, 05:00 in that order this gives
     * [01:00, 02:00] and [05:00]. Several positions missing the same hour share a hole.
     */
    private List<List<WimnetTally>> getHoles(List<WimnetTally> missingTallies) {
        List<List<WimnetTally>> result = new ArrayList<List<WimnetTally>>();
        List<WimnetTally> currentHole = new ArrayList<WimnetTally>();
        result.add(currentHole);
        // The sort reorders the caller's list in place.
        missingTallies.sort(new WimnetTally.WTComparator());
        long[] startEnd = getStartEnd(missingTallies);
        GregorianCalendar gc = TimeUtils.newCalendar(startEnd[0]);
        for (WimnetTally wt : missingTallies) {
            if (wt.getTime() == gc.getTimeInMillis()) {
                currentHole.add(wt);
            } else {
                gc.add(Calendar.HOUR_OF_DAY,1);
                if (wt.getTime() == gc.getTimeInMillis()) {
                    currentHole.add(wt);
                } else {
                    currentHole = new ArrayList<WimnetTally>();
                    result.add(currentHole);
                    currentHole.add(wt);
                    gc.setTimeInMillis(wt.getTime());
                }
            }
        }
        return result;
    }

    // ==================== inner classes =======================

    private static class DayOfTallies extends VehicleFilter {

        /**
         * tallies24 is indexed [hour][position index]. lookup_locid maps a location id to that
         * index, and lookup_channelid maps a position id to its channel. earliestTally is the
         * lowest hour seen on the day, with 24 meaning none.
         */
        private final int[] locids;
        private final long dateFrom;
        private final WimnetTally[][] tallies24;
        private final HashMap<Integer,Integer> lookup_locid;
        private final HashMap<Integer,Integer> lookup_channelid;
        private final int[] earliestTallyReceived;
        private int earliestTally = 24;

        public DayOfTallies(long dateFrom, TrafficMonitoringStation tms) {
            this.locids = tms.getLoggingPositions().toArray();
            this.dateFrom = dateFrom;
            this.lookup_locid = new HashMap<Integer, Integer>();
            this.lookup_channelid = new HashMap<Integer, Integer>();
            this.earliestTallyReceived = new int[locids.length];
            this.tallies24 = new WimnetTally[24][locids.length];
            for (int i = 0; i < locids.length; i++) {
                lookup_locid.put(locids[i], i);
                // The channel map is keyed by each position's id and is later read with entries of
                // locids, so both are built from the same logging positions.
                LoggingPosition lp = tms.getLoggingPositions().getPosition(i);
                lookup_channelid.put(lp.getId(),lp.getChannel());
            }
            for (int i = 0; i < locids.length; i++) {
                earliestTallyReceived[i] = 24;
            }
        }

        public boolean doFilter(WimnetTally tly) {
            // The column is found through lookup_locid, which holds only this station's logging
            // positions.
            int index = lookup_locid.get(tly.getLocId());
            // A second tally for the same hour and position replaces the first. Returning true
            // accepts every tally.
            tallies24[tly.getHour()][index] = tly;
            if (tly.getHour() < earliestTallyReceived[index])
                earliestTallyReceived[index] = tly.getHour();
            if (tly.getHour() < earliestTally)
                earliestTally = tly.getHour();
            return true;
        }
        /**
         * Walks 24 hours from dateFrom and creates a tally for every empty slot, carrying the
         * slot's channel, hour start time and location id. The inner bound is the number of
         * positions.
         */
        public List<WimnetTally> getMissingHours () {
            ArrayList<WimnetTally> result  = new ArrayList<WimnetTally>();
            GregorianCalendar gc = TimeUtils.newCalendar(dateFrom);
            for (int h = 0; h < 24; h ++) {
                for (int i = 0; i < tallies24[0].length; i++) {
                    if (tallies24[h][i] == null) {
                        WimnetTally t = new WimnetTally();
                        t.setChannel(lookup_channelid.get(locids[i]));
                        t.setTime(gc.getTimeInMillis());
                        t.setLocId(locids[i]);
                        result.add(t);
                    }
                }
                gc.add(Calendar.HOUR_OF_DAY,1);
            }
            return result;
        }

    }
}
