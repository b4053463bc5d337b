/*
 * Collects turning-movement counts keyed by period start time and intersection ID, then writes
 * them as a CSV with CRLF line endings. add() turns each tally of a RawTrafficData into a period
 * start and a bound direction and turn, and passes them to addCount. addCount sums them into a
 * SynchroRecord shared through the recs map. save() derives the count interval from the first two
 * period starts, then prints a header and one line per record, ordered by time and then by
 * intersection ID. The include2Lanes and includeMidCompass flags shape the header and the rows
 * alike.
 */
package com.wellalin.traffic.thirdparty.synchro;

import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelLaneUsageType;
import solvedex.traffic.formats.ChannelTurnEnum;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class SynchroTurningMovementCSVEncoder {

    /**
     * When set, adds second-lane left and right columns: L2 before L and R2 after R for each
     * direction.
     */
    public boolean include2Lanes = false;
    /**
     * When set, adds four more direction groups after the NB, SB, EB and WB groups.
     */
    public boolean includeMidCompass = false;
    
    /**
     * The outer key is the period start in epoch milliseconds and the inner key is the
     * intersection ID. Counts for the same pair accumulate in one record.
     */
    private final HashMap<Long, HashMap<Integer, SynchroRecord>> recs;

    /**
     * Repeated calls for the same time, intersection, bound direction and turn add to the existing
     * lane counts rather than replacing them.
     */
    public void addCount(int intID, TimeUtils.DateTimeElements y_m_d_h_m, int boundDir, TurnDir td, int valueLane1, int valueLane2) {
        // records are keyed by time, then by intersection

        GregorianCalendar gc = y_m_d_h_m.newCalendar();

        HashMap<Integer, SynchroRecord> intRecs = recs.get(gc.getTimeInMillis());
        if (intRecs == null) {
            intRecs = new HashMap<Integer, SynchroRecord>();
            recs.put(gc.getTimeInMillis(), intRecs);
        }

        SynchroRecord synchRec = intRecs.get(intID);
        if (synchRec == null) {
            synchRec = new SynchroRecord(y_m_d_h_m, intID);
            intRecs.put(intID, synchRec);
        }

        synchRec.addCount(boundDir, td, valueLane1, valueLane2);

    }

    /**
     * The ordinal is used as the index into BoundTurnData.turns, so left, through and right must
     * stay in this order.
     */
    public static enum TurnDir {

        left, through, right
    };

    public class TurnCount {

        public final TurnDir dir;
        public int countLane1;
        public int countLane2;

        private TurnCount(TurnDir td) {
            dir = td;
        }
    }

    public class BoundTurnData {

        public final int boundDir;
        public final TurnCount[] turns;

        private BoundTurnData(int dir) {
            this.boundDir = dir;
            turns = new TurnCount[3];
            turns[0] = new TurnCount(TurnDir.left);
            turns[1] = new TurnCount(TurnDir.through);
            turns[2] = new TurnCount(TurnDir.right);
            
        }
    }

    public class SynchroRecord implements Comparable<SynchroRecord> {

        public final int intID;
        public final BoundTurnData[] boundDirections;
        public final TimeUtils.DateTimeElements y_m_d_h_m;
        private final long timeStamp;

        public SynchroRecord(TimeUtils.DateTimeElements _y_m_d_h_m, int intID) {
            this.timeStamp = _y_m_d_h_m.getTimeInMillis();
            this.intID = intID;
            // Index 0 stays null, so valid bound directions are 1 to 8. A boundDir of 0 throws
            // NullPointerException, and a value outside 0 to 8 throws
            // ArrayIndexOutOfBoundsException.
            boundDirections = new BoundTurnData[9];
            for (int dir = 1; dir < 9; dir++) {
                boundDirections[dir] = new BoundTurnData(dir);
            }

            y_m_d_h_m = _y_m_d_h_m;
        }

        public int getCount(int boundDir, TurnDir td, int laneID) {
            // A laneID of 2 reads lane 2, and any other value reads lane 1.
            if (laneID == 2) {
                return boundDirections[boundDir].turns[td.ordinal()].countLane2;
            } else {
                return boundDirections[boundDir].turns[td.ordinal()].countLane1;
            }
        }

        public void addCount(int boundDir, TurnDir td, int valueLane1, int valueLane2) {
            TurnCount tc = boundDirections[boundDir].turns[td.ordinal()];
            tc.countLane1 += valueLane1;
            tc.countLane2 += valueLane2;
        }

        @Override
        public int compareTo(SynchroRecord o) {
            // Orders records by ascending intersection ID only. Time is not compared, because
            // records are sorted within a single time bucket.
            return this.intID - o.intID;
        }
    }

    public SynchroTurningMovementCSVEncoder() {
        recs= new HashMap<Long, HashMap<Integer, SynchroRecord>> ();
    }

    /**
     * The tally field that add() reads as the lane 1 count for every tally.
     */
    private TallyCountField dataField = TrafficMonitoringTallyFieldNamespace.motorized;

    public void add(int intID, RawTrafficData input) {

        // copies the count channels from this data to here

        for (VehicleTallyRec tly : input.tallies()) {

            // computes the start time of the tally period

            GregorianCalendar gc = TimeUtils.newCalendar(tly.getTime());
            TimeUtils.DateTimeElements dte = new TimeUtils.DateTimeElements();
            dte.setYMDH(gc);
            // For a sub-hour tally, moves the start minute to the start of its 1-based sub-period.
            // For example, sub-period 3 with 15-minute periods gives (3 - 1) * 15 = minute 30.
            if (!tly.isFullHour() && (input.header.T.TD.periodsPerHour() > 0)) {
                dte.minute = (tly.getHourlySubPeriod() - 1) * input.header.T.TD.minutes;
                dte.reCompute();
            }


            Number countLane1 = dataField.get(tly, input.header.F.FU);
            // Never reassigned, so lane 2 is always added as 0 from this path.
            Number countLane2 = null;
            ChannelData ch = input.header.S.getChannel(tly.channelID);
            // Pedestrian crossing channels are skipped, as are channels with no computed turn
            // below.
            if (!isValidLaneType(ch)) {
                continue;
            }
            TurnDir td = computeTurn(ch);
            if (td == null) {
                continue;
            }
            // The bound direction comes from the direction code of ch.to1. A null lane 1 count is
            // recorded as 0.
            addCount(intID, dte, ch.to1.getDir().getCode(), td, (countLane1 != null) ? countLane1.intValue() : 0, (countLane2 != null) ? countLane2.intValue() : 0);

        }

    }

    /**
     * Returns false if either the from lane or the to1 lane is a crossing.
     */
    private boolean isValidLaneType(ChannelData ch) {
        if (ch.from.laneType == ChannelLaneUsageType.crossing) {
            return false;
        }
        if (ch.to1.laneType == ChannelLaneUsageType.crossing) {
            return false;
        }
        return true;
    }

    /**
     * Right is tested before left, so a turn reporting both becomes right. A turn reporting
     * neither counts as through.
     */
    private TurnDir computeTurn(ChannelData ch) {
        ChannelTurnEnum turn = ch.computeTurn();
        if (turn == null) {
            return null;
        }
        if (turn.isRight()) {
            return TurnDir.right;
        }
        if (turn.isLeft()) {
            return TurnDir.left;
        }
        return TurnDir.through;
    }

    public void saveTo(File f, String collectedBy) throws IOException {
        
        // The finally block closes the file even if save throws.
        FileOutputStream fos= new FileOutputStream(f);
        try{
            save(fos, collectedBy);
        } finally {
            fos.close();
        }
    }


    public void save(OutputStream out, String collectedBy) {

        List<Long> orderedTimes = getOrderedTimes();
        // With fewer than two distinct period starts no interval can be derived, so nothing is
        // written, not even the header.
        if (orderedTimes.size() < 2) {
            return;
        }

        // Only the two earliest starts are used; for example, starts 15 minutes apart print "15
        // Minute Counts". Later gaps are not checked.
        long minutes = (orderedTimes.get(1) - orderedTimes.get(0)) / TimeUtils.MSEC_IN_MINUTE;

        // A PrintStream passed in is reused, and any other stream is wrapped. Neither is closed
        // here.
        PrintStream ps = (out instanceof PrintStream) ? (PrintStream) out : new PrintStream(out);

        println(ps, "Turning Movement Count");
        println(ps, "Collected By: " + ((collectedBy != null) ? collectedBy : ""));
        println(ps, minutes + " Minute Counts");
        println(ps, getHeader());

        for (Long time : orderedTimes) {
            for (SynchroRecord sr : getOrderedIntRecs(time)) {
                println(ps, toString(sr));
            }
        }
    }

    private String getHeader() {

        StringBuilder result = new StringBuilder("DATE,TIME,INTID");

        // The label order must stay in step with the code order in toString: NB pairs with code 1,
        // SB with 5, EB with 3, WB with 7, then NE 2, NW 8, SE 4 and SW 6.
        String[] dirs = includeMidCompass ? new String[]{"NB", "SB", "EB", "WB", "NE", "NW", "SE", "SW"} : new String[]{"NB", "SB", "EB", "WB"};
        
        for (String dir : dirs) {
            if (this.include2Lanes ) {
                result.append(',').append(dir).append('L').append('2');
            }
            result.append(',').append(dir).append('L');
            result.append(',').append(dir).append('T');
            result.append(',').append(dir).append('R');
            if (this.include2Lanes) {
                result.append(',').append(dir).append('R').append('2');
            }
        }


        return result.toString();

    }
    /**
     * Month/day/year with no zero padding, applied to each record's timestamp.
     */
    private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("M/d/yyyy");

    /**
     * Builds one row: date, then time as four digits with no colon (hour 8, minute 5 gives
     * "0805"), then the intersection ID, then each direction's counts in header order.
     */
    private String toString(SynchroRecord rec) {
        StringBuilder result = new StringBuilder();

        result.append(sdf.format(rec.timeStamp));
        result.append(',');

        if (rec.y_m_d_h_m.hour < 10) {
            result.append(0);
        }
        result.append(rec.y_m_d_h_m.hour);

        if (rec.y_m_d_h_m.minute < 10) {
            result.append(0);
        }
        result.append(rec.y_m_d_h_m.minute);

        result.append(',');

        result.append(rec.intID);

        int[] dirs = includeMidCompass ? new int[]{1, 5, 3, 7, 2, 8, 4, 6}  : new int[]{1, 5, 3, 7};        
        for (int boundDir : dirs) {
            if (include2Lanes) {
                result.append(',');
                result.append(rec.getCount(boundDir, TurnDir.left, 2));
            }
            result.append(',');
            result.append(rec.getCount(boundDir, TurnDir.left, 1));
            result.append(',');
            result.append(rec.getCount(boundDir, TurnDir.through, 1));
            result.append(',');
            result.append(rec.getCount(boundDir, TurnDir.right, 1));

            if (include2Lanes) {
                result.append(',');
                result.append(rec.getCount(boundDir, TurnDir.right, 2));
            }
        }

        return result.toString();
    }

    /**
     * Ascending period starts, so rows come out in time order.
     */
    private List<Long> getOrderedTimes() {
        ArrayList<Long> result = new ArrayList<Long>();
        for (Long time : recs.keySet()) {
            result.add(time);
        }
        Collections.sort(result);

        return result;
    }

    /**
     * A time with no bucket gives an empty list; otherwise records are sorted by intersection ID
     * via compareTo.
     */
    private List<SynchroRecord> getOrderedIntRecs(long atTime) {
        ArrayList<SynchroRecord> result = new ArrayList<SynchroRecord>();

        HashMap<Integer, SynchroRecord> sr = recs.get(atTime);
        if (sr != null) {
            for (SynchroRecord s : sr.values()) {
                result.add(s);
            }
        }

        Collections.sort(result);

        return result;
    }

    /**
     * Ends every line with CR LF whatever the platform, and flushes after each line.
     */
    private void println(PrintStream ps, String line) {
        ps.print(line);
        ps.print('\r');
        ps.print('\n');
        ps.flush();
    }
}
