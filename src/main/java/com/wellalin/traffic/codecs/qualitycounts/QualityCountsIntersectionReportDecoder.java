/*
 * Decodes a comma-separated intersection turning-movement count report into RawTrafficData.
 * Loading finds the all-vehicle, heavy-vehicle, bicycle and pedestrian blocks by their title
 * lines, reads each block's column header and time rows, and maps every header column to a leg and
 * movement through LegCols. Conversion then stamps each row with a time built from the header
 * date. It creates one channel per movement that has an all-vehicle column, plus one crossing
 * channel per leg, and copies those channel IDs into the other blocks. Finally it makes one tally
 * record per hour, period and channel, and fills each record by looking up every block's count at
 * that exact time.
 */
package com.wellalin.traffic.codecs.qualitycounts;

import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.ChannelTurnEnum;
import solvedex.traffic.formats.CrossingUtils;
import solvedex.traffic.formats.GCTrafficFormatException;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class QualityCountsIntersectionReportDecoder extends QualityCountsReportDecoder {

    /**
     * Accepts only when the first line starts with the report title and the third line (the fourth
     * when blank lines were kept) names an intersection; a list that is too short makes get throw.
     */
    @Override
    public boolean canInterpret(List<String> lines, boolean blanksRemoved) {
        if (!lines.get(0).startsWith("QUALITY COUNTS")) {
            return false;
        }
        return lines.get(blanksRemoved ? 2 : 3).contains("Intersection");
    }

    @Override
    public RawTrafficData convertLines(List<String> lines) throws Exception {
        FileData fileData = loadFileData(lines);
        return convertFileData(fileData);
    }

    /**
     * The steps must run in this order. Times are set before the duration is read from the first
     * two all-vehicle rows, and channels must exist before addTrafficCounts builds a record for
     * each one.
     */
    private RawTrafficData convertFileData(FileData fileData) throws Exception {
        fileData.header.dateConverted = parseHeaderDate(fileData.header.Date);
        setTimes(fileData.ALL_VEHICLE, fileData.header.dateConverted);
        setTimes(fileData.HEAVY_VEHICLE, fileData.header.dateConverted);
        setTimes(fileData.BICYCLE, fileData.header.dateConverted);
        setTimes(fileData.PEDESTRIAN, fileData.header.dateConverted);
        RawTrafficData result = new RawTrafficData();
        result.header.S.SR.setStartTime(fileData.header.dateConverted);
        // Throws IndexOutOfBoundsException when the all-vehicle block has fewer than two rows,
        // including when it is absent.
        result.header.T.TD = fileData.getDuration();
        result.header.S.SL.addStationLabel(StationLabelElementField.pathname, fileData.header.Intersection_R1);
        // The second road comes from the part of the Intersection header value after its comma,
        // and may be missing.
        if (fileData.header.Intersection_R2 != null) {
            result.header.S.SL.addStationLabel(StationLabelElementField.description, "At " + fileData.header.Intersection_R2);
        }
        result.header.S.SL.addStationLabel(StationLabelElementField.urbanareaname, fileData.header.City);
        result.header.S.SA = fileData.header.QCJobNo;

        WKClassificationSystemName._cartruckbikeped.set(result.header.T);
        result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);

        fileData.createChannels(result.header);

        fileData.addTrafficCounts(result);
        return result;
    }

    /**
     * Rows are read only for blocks whose title was found. Columns are mapped after all headers
     * are known, so movements of an absent block keep col 0.
     */
    private FileData loadFileData(List<String> lines) {
        FileData fileData = new FileData();
        fileData.header = super.toHeader(lines);
        findBlocks(lines, fileData);
        if (fileData.ALL_VEHICLE.hasData()) { addVolumeLines(lines, fileData.ALL_VEHICLE.startLine, fileData.ALL_VEHICLE.blockLines); }
        if (fileData.HEAVY_VEHICLE.hasData()) { addVolumeLines(lines, fileData.HEAVY_VEHICLE.startLine, fileData.HEAVY_VEHICLE.blockLines); }
        if (fileData.BICYCLE.hasData()) { addVolumeLines(lines, fileData.BICYCLE.startLine, fileData.BICYCLE.blockLines); }
        if (fileData.PEDESTRIAN.hasData()) { addVolumeLines(lines, fileData.PEDESTRIAN.startLine, fileData.PEDESTRIAN.blockLines); }
        setLegColIndexes(fileData.ALL_VEHICLE);
        setLegColIndexes(fileData.HEAVY_VEHICLE);
        setLegColIndexes(fileData.BICYCLE);
        setLegColIndexes(fileData.PEDESTRIAN);
        return fileData;
    }

    /**
     * Column 0 holds the time, so mapping starts at 1. The first letter of each lower-cased header
     * picks the leg, and headers whose letter names no leg are skipped. The suffix picks the
     * movement, and any other suffix counts as the crossing. For example, "n left" sets the n
     * leg's left column to that index, and a later duplicate header overwrites it.
     */
    private void setLegColIndexes(ClassBlockData blockData) {
        if (!blockData.hasData()) { return; }
        for (int hi = 1; hi < blockData.header.length; hi++) {
            String fieldLwrCase = blockData.header[hi].toLowerCase();
            LegCols legCols = blockData.getLegCols(fieldLwrCase.substring(0, 1));
            if (legCols == null) { continue; }
            if (fieldLwrCase.endsWith("left")) {legCols.ColLeft.col = hi; }
            else if (fieldLwrCase.endsWith("thru")) {legCols.ColThru.col = hi; }
            else if (fieldLwrCase.endsWith("right")) {legCols.ColRight.col = hi; }
            else if (fieldLwrCase.endsWith("turn")) {legCols.ColUTurn.col = hi; }
            else if (fieldLwrCase.endsWith("rtor")) {legCols.ColRTOR.col = hi; }
            else {legCols.ColCrossing.col = hi; }
        }
    }

    /**
     * Links one report column (col, 0 while unmapped) to the channel made for it (channelID, 0
     * until assigned) and to the leg the movement comes from.
     */
    public class IndexInfo {
        public int channelID;
        public int col;
        final ChannelDirEnum leg;

        private IndexInfo(ChannelDirEnum l) { leg = l; }
    }

    public class CrossIndexInfo extends IndexInfo {
        private CrossIndexInfo(ChannelDirEnum l) {
            super(l);
        }
    }

    /**
     * The from leg is the opposite of the given bound direction, and the destination leg is
     * computed from that bound and the turn.
     */
    public class TurnIndexInfo extends IndexInfo {
        final ChannelDirEnum approachingTowards;
        final int lane;
        final ChannelTurnEnum turn;
        ChannelDirEnum toLeg;

        private TurnIndexInfo(ChannelDirEnum b, ChannelTurnEnum t, int l) {
            super(b.getOppositeDir());
            approachingTowards = b;
            turn = t;
            toLeg = t.compute(b, false);
            lane = l;
        }

        /**
         * Returns null and leaves channelID at 0 when the column is absent. Otherwise it takes the
         * next channel ID (the current count plus one) and sets both ends to the same lane code.
         */
        public ChannelData createChannel(RawTrafficDataHeader header) {
            if (col <= 0) { return null; }
            channelID = header.getNumberOfChannels() + 1;
            ChannelData result = header.S.addChannel(channelID);
            result.to1.setDir(toLeg);
            result.to1.lane = ChannelLaneData.fromCode(lane);
            result.from.setDir(leg);
            result.from.lane = ChannelLaneData.fromCode(lane);
            return result;
        }

    }

    /**
     * Holds the six movement columns for one bound. Right and right-on-red share a destination leg
     * and differ only by lane, 1 versus 2.
     */
    public class LegCols {
        private final ChannelDirEnum b;
        public final TurnIndexInfo ColLeft;
        public final TurnIndexInfo ColThru;
        public final TurnIndexInfo ColRight;
        public final TurnIndexInfo ColUTurn;
        public final TurnIndexInfo ColRTOR;
        public final CrossIndexInfo ColCrossing;

        private LegCols(ChannelDirEnum bound) {
            b = bound;
            ColLeft = new TurnIndexInfo(bound, ChannelTurnEnum.left, 1);
            ColThru = new TurnIndexInfo(bound, ChannelTurnEnum.through, 1);
            ColRight = new TurnIndexInfo(bound, ChannelTurnEnum.right, 1);
            ColRTOR = new TurnIndexInfo(bound, ChannelTurnEnum.right, 2);
            ColUTurn = new TurnIndexInfo(bound, ChannelTurnEnum.uturn, 1);
            ColCrossing = new CrossIndexInfo(bound);
        }

        /**
         * Matches by destination leg, checking left, through, right and then U-turn. A right-turn
         * destination is then told apart by lane, and null means nothing matched.
         */
        public TurnIndexInfo get(ChannelDirEnum to, int lane) {
            if (ColLeft.toLeg == to) { return ColLeft; }
            if (ColThru.toLeg == to) { return ColThru; }
            if (ColRight.toLeg == to) {
                if (ColRight.lane == lane) { return ColRight; }
                if (ColRTOR.lane == lane) { return ColRTOR; }
            }
            if (ColUTurn.toLeg == to) { return ColUTurn; }
            return null;
        }

        /**
         * Returns the first movement whose channelID equals the argument, in this fixed order;
         * movements never given a channel still hold 0.
         */
        public IndexInfo getFromChannel(int channelID) {
            if (ColLeft.channelID == channelID) { return ColLeft; }
            if (ColThru.channelID == channelID) { return ColThru; }
            if (ColRight.channelID == channelID) { return ColRight; }
            if (ColUTurn.channelID == channelID) { return ColUTurn; }
            if (ColRTOR.channelID == channelID) { return ColRTOR; }
            if (ColCrossing.channelID == channelID) { return ColCrossing; }
            return null;
        }

        @Override
        public String toString() { return "From " + b.getDescription(); }
    }

    /**
     * One time row of a block: fields are the split CSV cells with the time text in cell 0, and
     * the time fields are filled later by setTimes.
     */
    class ClassTimeDataLine {
        public long timeHr;
        public long time;
        public int period;
        public String[] fields;

        public void setTime(long hr, long totalTime) { this.timeHr = hr; this.time = totalTime; }

        public String getTimeStr() { return fields[0]; }

        /**
         * Throws NumberFormatException for a cell that is not an integer, including an empty one.
         */
        public int getCount(int col) { return Integer.parseInt(fields[col]); }

    }

    class ClassBlockData {
        public int startLine;
        public String[] header;
        public boolean hasData() { return startLine > 0; }

        public final List<ClassTimeDataLine> blockLines = new ArrayList<ClassTimeDataLine>();
        /**
         * Indexed by ChannelDirEnum code; only the n, e, s and w slots are filled, and the rest
         * stay null.
         */
        public final LegCols[] Leg = new LegCols[ChannelDirEnum.values().length];

        private ClassBlockData() {
            Leg[ChannelDirEnum.n.getCode()] = new LegCols(ChannelDirEnum.n);
            Leg[ChannelDirEnum.e.getCode()] = new LegCols(ChannelDirEnum.e);
            Leg[ChannelDirEnum.s.getCode()] = new LegCols(ChannelDirEnum.s);
            Leg[ChannelDirEnum.w.getCode()] = new LegCols(ChannelDirEnum.w);
        }

        /**
         * valueOf throws for text that names no constant; that exception is caught and yields
         * null, and so does undefined.
         */
        public LegCols getLegCols(String dirLwrCase) {
            try {
                ChannelDirEnum leg = ChannelDirEnum.valueOf(dirLwrCase);
                if (leg == ChannelDirEnum.undefined) { return null; }
                return Leg[leg.getCode()];
            }
            catch (Exception ex) { return null; }
        }

        public IndexInfo getIndex(int channelID) {
            for (int l = 0; l < Leg.length; l++) {
                if (Leg[l] == null) { continue; }
                IndexInfo indexInfo = Leg[l].getFromChannel(channelID);
                if (indexInfo != null) { return indexInfo; }
            }
            return null;
        }

        // Returns -1 when the channel has no column or no line for the given time
        public int getCount(long time, int channelID) {
            // Linear scans: the channel is searched across all legs, and then the first row whose
            // millisecond time is exactly equal supplies the count.
            IndexInfo index = getIndex(channelID);
            if (index == null) { return -1; }
            if (index.col == 0) { return -1; }
            for (ClassTimeDataLine dataLine : blockLines) {
                if (dataLine.time == time) { return dataLine.getCount(index.col); }
            }
            return -1;
        }

        /**
         * Distinct row hours of this block; an absent block gives an empty set.
         */
        private HashSet<Long> getHours() {
            HashSet<Long> result = new HashSet<Long>();
            for (ClassTimeDataLine line : blockLines) {
                result.add(line.timeHr);
            }
            return result;
        }

        /**
         * The period length is the gap between the first two rows. For example, rows at 7:00 and
         * 7:15 AM give 15 minutes; the spacing of later rows is not checked.
         */
        public TallyDurationEnum getDuration() throws GCTrafficFormatException {
            long mins = (blockLines.get(1).time - blockLines.get(0).time) / TimeUtils.MSEC_IN_MINUTE;
            return TallyDurationEnum.fromMinutes((int) mins);
        }

    }

    /**
     * Holds the parsed header and the four count blocks. createChannels must run before
     * addTrafficCounts, which relies on the channel IDs it assigns.
     */
    class FileData {
        public QualityCountsReportHeader header;
        public final ClassBlockData ALL_VEHICLE = new ClassBlockData();
        public final ClassBlockData HEAVY_VEHICLE = new ClassBlockData();
        public final ClassBlockData BICYCLE = new ClassBlockData();
        public final ClassBlockData PEDESTRIAN = new ClassBlockData();

        public List<Long> getHours() {
            HashSet<Long> hours = new HashSet<>();
            hours.addAll(ALL_VEHICLE.getHours());
            hours.addAll(HEAVY_VEHICLE.getHours());
            hours.addAll(BICYCLE.getHours());
            hours.addAll(PEDESTRIAN.getHours());
            ArrayList<Long> result = new ArrayList<Long>();
            result.addAll(hours);
            Collections.sort(result);
            return result;
        }

        /**
         * Only the all-vehicle block sets the period length for the whole report.
         */
        public TallyDurationEnum getDuration() throws GCTrafficFormatException {
            return ALL_VEHICLE.getDuration();
        }

        /**
         * Channels are numbered per leg in the order n, e, s, w: left, through, right, U-turn,
         * right-on-red, then the crossing, skipping movements with no all-vehicle column. For
         * example, if the n leg has only left and through columns, they get 1 and 2, its crossing
         * gets 3, and the e leg starts at 4.
         */
        private void createChannels(RawTrafficDataHeader header) {
            ClassBlockData block = ALL_VEHICLE;
            ChannelDirEnum[] dirs = new ChannelDirEnum[] { ChannelDirEnum.n, ChannelDirEnum.e, ChannelDirEnum.s, ChannelDirEnum.w };
            for (ChannelDirEnum c : dirs) {
                ChannelData ch = null;
                ch = block.Leg[c.getCode()].ColLeft.createChannel(header);
                if (ch != null) {
                    // Heavy-vehicle and bicycle counts reuse the all-vehicle channel IDs so they
                    // land on the same channels. A movement with a column only in those blocks
                    // gets no channel.
                    HEAVY_VEHICLE.Leg[c.getCode()].ColLeft.channelID = ch.getChannelID();
                    BICYCLE.Leg[c.getCode()].ColLeft.channelID = ch.getChannelID();
                }

                ch = block.Leg[c.getCode()].ColThru.createChannel(header);
                if (ch != null) {
                    HEAVY_VEHICLE.Leg[c.getCode()].ColThru.channelID = ch.getChannelID();
                    BICYCLE.Leg[c.getCode()].ColThru.channelID = ch.getChannelID();
                }

                ch = block.Leg[c.getCode()].ColRight.createChannel(header);
                if (ch != null) {
                    HEAVY_VEHICLE.Leg[c.getCode()].ColRight.channelID = ch.getChannelID();
                    BICYCLE.Leg[c.getCode()].ColRight.channelID = ch.getChannelID();
                }

                ch = block.Leg[c.getCode()].ColUTurn.createChannel(header);
                if (ch != null) {
                    HEAVY_VEHICLE.Leg[c.getCode()].ColUTurn.channelID = ch.getChannelID();
                    BICYCLE.Leg[c.getCode()].ColUTurn.channelID = ch.getChannelID();
                }

                ch = block.Leg[c.getCode()].ColRTOR.createChannel(header);
                if (ch != null) {
                    HEAVY_VEHICLE.Leg[c.getCode()].ColRTOR.channelID = ch.getChannelID();
                    BICYCLE.Leg[c.getCode()].ColRTOR.channelID = ch.getChannelID();
                }

                // A crossing channel is added for every leg even without a pedestrian column; its
                // counts then come back as -1 and are never set.
                int crossingID = header.getNumberOfChannels() + 1;
                ch = CrossingUtils.addChannelAsIntersectionCrossing(header.S, crossingID, PEDESTRIAN.Leg[c.getCode()].b, 0);
                PEDESTRIAN.Leg[c.getCode()].ColCrossing.channelID = crossingID;
                header.S.SL.addChannelLabel(crossingID, StationLabelElementField.pathname, c.getDescription() + " Crossing");
            }

        }

        /**
         * Creates an empty record for every hour seen in any block, every period and every
         * channel, keyed by all three, and then fills each record from the four blocks.
         */
        public void addTrafficCounts(RawTrafficData result) throws Exception {
            List<Long> hours = getHours();
            long msecsPerPeriod = result.header.T.TD.getMSecs();
            int numperiods = result.header.T.TD.periodsPerHour();
            HashMap<String, VehicleTallyRec> recs = new HashMap<String, VehicleTallyRec>();
                for (Long timeHr : hours) {
                    for (int p = 0; p < numperiods; p++) {
                        // With one period per hour the period ID is 0; otherwise IDs run from 1,
                        // so four periods get IDs 1 to 4.
                        int periodID = (numperiods <= 1) ? 0 : p + 1;

                        for (ChannelData ch : result.header.getAllChannels()) {
                            VehicleTallyRec rec = result.header.T.create(ch.getChannelID(), periodID, timeHr);
                            result.addTally(rec);
                            recs.put(timeHr + "_" + periodID + "_" + ch.getChannelID(), rec);
                        }
                    }
                }
            for(VehicleTallyRec tally : recs.values()) {
                // The lookup time is the record's time plus its sub-period times the period
                // length, and it must equal a row's parsed time for a count to be found.
                long timeIndex = tally.getTime() + tally.getHourlySubPeriod() * msecsPerPeriod;
                int all = ALL_VEHICLE.getCount(timeIndex, tally.channelID);
                int trucks = HEAVY_VEHICLE.getCount(timeIndex, tally.channelID);
                int bikes = BICYCLE.getCount(timeIndex, tally.channelID);
                int peds = PEDESTRIAN.getCount(timeIndex, tally.channelID);
                // Cars are all vehicles minus heavy vehicles, with a missing heavy count (-1)
                // taken as 0. All 20 with heavy 3 gives 17 cars; all 20 with heavy -1 gives 20.
                // Only positive counts are stored, so zero and missing both leave a class unset.
                int cars = all - Math.max(trucks, 0);
                if (cars > 0) { tally.countsVehType.set(1, cars); }
                if (trucks > 0) { tally.countsVehType.set(2, trucks); }
                if (bikes > 0) { tally.countsVehType.set(3, bikes); }
                if (peds > 0) { tally.countsVehType.set(4, peds); }
                // The motorized total is classes 1 and 2, read back from the record, so an unset
                // class adds whatever the record holds for it.
                tally.trafficmonitoring.totalMotorized = tally.countsVehType.getInt(1) + tally.countsVehType.getInt(2);
            }
        }
    }

    /**
     * Data rows start two lines after the title, past the column header. They end at the first
     * line that contains neither AM nor PM anywhere, or at the end of the list.
     */
    private void addVolumeLines(List<String> lines, int starting, List<ClassTimeDataLine> result) {
        for (int i = starting + 2; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.contains("AM") && !line.contains("PM")) { break; }
            ClassTimeDataLine bdline = new ClassTimeDataLine();
            bdline.fields = RawFmtUtils.split(line, ',');
            result.add(bdline);
        }
    }

    /**
     * The line after each title is taken as its column header. A repeated title overwrites the
     * earlier one, and a title on the last line makes get throw.
     */
    private void findBlocks(List<String> lines, FileData result) {
        for(int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("ALL-VEHICLE VOLUMES")) {result.ALL_VEHICLE.startLine = i; result.ALL_VEHICLE.header = RawFmtUtils.split(lines.get(i+1), ','); }
            else if (line.startsWith("HEAVY-VEHICLE VOLUMES")) {result.HEAVY_VEHICLE.startLine = i; result.HEAVY_VEHICLE.header = RawFmtUtils.split(lines.get(i+1), ',');}
            else if (line.startsWith("BICYCLE VOLUMES")) {result.BICYCLE.startLine = i; result.BICYCLE.header = RawFmtUtils.split(lines.get(i+1), ',');}
            else if (line.startsWith("PEDESTRIAN VOLUMES")) {result.PEDESTRIAN.startLine = i; result.PEDESTRIAN.header = RawFmtUtils.split(lines.get(i+1), ',');}
        }
    }

    /**
     * Each row's time text is combined with the report date, and the row keeps both its hour and
     * full millisecond time for later lookups.
     */
    private void setTimes(ClassBlockData blockData, long dateOfFile) {
        if (!blockData.hasData()) { return; }
        GregorianCalendar date = RawFmtUtils.newGregorianCalendar(dateOfFile);
        for (ClassTimeDataLine fieldValues : blockData.blockLines) {
            TimeUtils.DateTimeElements t = super.parseTime(date, fieldValues.getTimeStr());
            fieldValues.setTime(t.getHour(), t.getTimeInMillis());
        }
    }


    /**
     * Only the text before the first comma is used, read as month/day/year; the month is passed
     * minus one and the hour as 0.
     */
    private long parseHeaderDate(String date) {
        String[] fields = RawFmtUtils.split(date, ',');
        int[] m_d_y = RawFmtUtils.splitInt(fields[0], '/');
        GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(m_d_y[2], m_d_y[0]-1, m_d_y[1], 0);
        return gc.getTimeInMillis();
    }
}
