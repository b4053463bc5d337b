/*
 * Converts an HTML table export of interval turning counts into RawTrafficData, and can also write
 * the result to a text file. loadAsHTML splits the file text into tr and td chunks by plain string
 * search. It reads the header row's bound total columns to set the leg order, then turns every
 * later row into a TableRec. convertToGC builds one channel per ordered pair of distinct legs plus
 * one pedestrian crossing channel per leg. It then folds the rows into tallies keyed by channel or
 * leg and by interval start. The convertHTMLToGC overloads chain these two steps and add a source
 * file, a location or an output file name.
 */
package com.wellalin.traffic.thirdparty.ms2;

import com.wellalin.traffic.common.TimeUtils;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.CrossingUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TimedObject;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state between calls except the date parser in sdf, so one instance can decode many
 * files one after another.
 */
public class TMCExportTrafficDecoder {
    /**
     * Converts each regular file in the directory and skips subdirectories. An exception from one
     * file is caught and dropped, so that file neither stops the loop nor gets reported.
     */
    public void convertHTMLToGCInDir(File inputHTMLDir, File outputDir, Map<Integer, TMCExportCSVDecoder.TMCIntersection> irecs)
            throws Exception {
        for (File f : inputHTMLDir.listFiles())
            try {

                if (f.isFile())
                    convertHTMLToGC(f, outputDir, irecs);

            } catch (Exception ex) {

            }
    }

    /**
     * Writes the converted data into outputDir under the name built from intersection ID and start
     * time, and returns that name so callers can find the file.
     */
    public RawTrafficDataFilename convertHTMLToGC(File inputHTML, File outputDir, Map<Integer, TMCExportCSVDecoder.TMCIntersection> irecs) throws Exception {
        GCPair pair = convertHTMLToGC(inputHTML, irecs);

        RawTrafficDataFileTXTEncoder.writeData(new File(outputDir, pair.fileName.toString()), pair.rawData);

        return pair.fileName;
    }

    /**
     * Holds the parsed export, the data converted from it and the derived output file name;
     * convertHTMLToGC fills them in that order.
     */
    public class GCPair {
        private TMDExportData data;
        public RawTrafficData rawData;
        public RawTrafficDataFilename fileName;
    }
    /**
     * Returns null when the export has no data rows. A location is set only when irecs is given
     * and holds an entry for the export's intersection ID.
     */
    public GCPair convertHTMLToGC(File inputHTML, Map<Integer, TMCExportCSVDecoder.TMCIntersection> irecs) throws Exception

    {
        GCPair result = new GCPair();

        result.data = loadAsHTML(inputHTML);

        if (result.data.recs.size() == 0)
            return null;

        result.rawData = convertToGC(result.data);

        if (irecs != null)
        {
            TMCExportCSVDecoder.TMCIntersection station = irecs.get(result.data.getIntersectionID());

            if (station != null)
                result.rawData.header.S.SG.setLatLng(station.LATITUDE_LONGITUDE);
        }

        // Must run after convertToGC, which sets the start of the header's SR range from the
        // earliest record hour; the name uses that start with a zero last argument.
        result.fileName = RawTrafficDataFilename.create(result.data.getIntersectionID(),
                TimeUtils.newCalendar(result.rawData.header.S.SR.getStartTime()), 0L);

        return result;
    }

    /**
     * Does the same conversion without a location or output name, but records the source file in
     * the header. Returns null for an export with no data rows.
     */
    public RawTrafficData convertHTMLToGC(File f) throws Exception
    {
        TMDExportData data = loadAsHTML(f);

        if (data.recs.size() == 0)
            return null;

        RawTrafficData result = convertToGC(data);

        result.header.F.FV.addSourceFile(f);

        return result;
    }

    /**
     * Road names and city come only from the first record, so the values in later rows are
     * ignored.
     */
    public RawTrafficData convertToGC(TMDExportData data) throws Exception {
        String[] roadNamesByLeg = data.recs.get(0).ROAD;
        String cityName = data.recs.get(0).City1;

        RawTrafficData result = new RawTrafficData();
        result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
        result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.peds);

        WKClassificationSystemName._cartruck.set(result.header.T);

        // Derived from the minute values of the first two records. A value that setPeriod rejects
        // is rethrown with the minute count as the message, so the bad period is visible.
        int periodMinutes = data.getPeriodMinutes();
        
        try {
            result.header.T.setPeriod(periodMinutes);
        }
        catch (Exception ex) {
            throw new Exception(Integer.toString(periodMinutes),ex);
        }

        result.header.S.SL.addStationLabel(StationLabelElementField.urbanareaname, cityName);

        for (ChannelDirEnum leg : data.orderOfLegs) {
            // Maps a leg code to a slot of ROAD by integer halving. Codes 1 and 2 give slot 0,
            // codes 3 and 4 give slot 1, and so on, so codes 1 to 8 cover slots 0 to 3.
            int index = (leg.getCode()-1)/2;
            result.header.S.SL.addDirectionLabel(leg, StationLabelElementField.pathname, roadNamesByLeg[index]);
        }

        // Channel IDs are handed out in leg order: each from-leg gets one ID per other leg, then
        // one for its crossing. With four legs the first leg gets movement IDs 1 to 3 and crossing
        // 4, the second gets 5 to 7 and 8, and so on up to 16.
        int chID = 1;
        HashMap<ChannelDirEnum, ChannelData> pedCrossingChannels = new HashMap<ChannelDirEnum, ChannelData>();

        for (ChannelDirEnum fromLeg : data.orderOfLegs) {
            for (ChannelDirEnum toLeg : data.orderOfLegs) {
                if (toLeg != fromLeg) {
                    ChannelData ch = result.header.S.addChannel(chID++);

                    ch.setTo(toLeg.getCode(), 1, false);

                    ch.from.setDir(fromLeg);

                    String channelLabel = ch.from.getDir().getDescription() + " approach " +
                            ch.to1.getDir().getDescription() + " bound";

                    result.header.S.SL.addChannelLabel(ch.getChannelID(),
                            StationLabelElementField.description, channelLabel);
                }
            }

            // The crossing channel is stored by leg so that the tally loop can find it without
            // searching the header.
            ChannelData chPed = CrossingUtils.addChannelAsIntersectionCrossing(result.header.S, chID++, fromLeg, 0);
            pedCrossingChannels.put(fromLeg, chPed);

            result.header.S.SL.addChannelLabel(chPed.getChannelID(), StationLabelElementField.description, chPed.from.getDir().getDescription() + " leg pedestrian crossing");
        }

        // Tracks the earliest and latest hour start over all rows. Rows within one hour give the
        // same value, so the range is built from whole hours.
        long minTime = Long.MAX_VALUE;
        long maxTime = 0;

        ChannelLaneData lane1 = ChannelLaneData.fromCode(1);

        // Tallies are keyed first by leg or channel ID and then by the record's getTime. This way
        // the CAR and TRUCK rows of one interval update the same tally instead of creating two.
        HashMap<ChannelDirEnum, HashMap<Long, VehicleTallyRec>> pedestrianTalliesByLegAndTime =
                new HashMap<ChannelDirEnum, HashMap<Long, VehicleTallyRec>>();

        HashMap<Integer, HashMap<Long, VehicleTallyRec>> motorizedTalliesByChannelAndTime =
                new HashMap<Integer, HashMap<Long, VehicleTallyRec>>();

        for (TableRec rec : data.recs)  {
            if (rec.getHourTime() < minTime)
                minTime = rec.getHourTime();

            if (rec.getHourTime() > maxTime)
                maxTime = rec.getHourTime();

            for (ChannelDirEnum fromLeg : data.orderOfLegs) {
                for (ChannelDirEnum toLeg : data.orderOfLegs) {
                    // getChannel is asked for every ordered leg pair, including a leg paired with
                    // itself. Only pairs for which it returns a channel get a tally.
                    ChannelData channel = result.header.S.getChannel(fromLeg, toLeg, lane1);

                    if (channel != null) {
                        HashMap<Long, VehicleTallyRec> motorizedTalliesByTime = motorizedTalliesByChannelAndTime.get
                                (channel.getChannelID());

                        if (motorizedTalliesByTime == null) {
                            motorizedTalliesByTime = new HashMap<Long, VehicleTallyRec>();
                            motorizedTalliesByChannelAndTime.put(channel.getChannelID(), motorizedTalliesByTime);
                        }


                        VehicleTallyRec tly = motorizedTalliesByTime.get(rec.getTime());

                        if (tly == null) {
                            // A new tally gets the hour start and a sub-period index taken from
                            // MN; with a period of 60 minutes or more the index stays 0. For
                            // example, a 15-minute count at MN 30 asks TD for the sub-period of
                            // minute 30.
                            int period = 0;

                            if (periodMinutes < 60)
                                period = result.header.T.TD.getHourlySubPeriod(rec.MN);

                            tly = result.header.T.create(channel.getChannelID(), period, rec.getHourTime());

                            motorizedTalliesByTime.put(rec.getTime(), tly);
                            // Each tally is added to the result once, when it is created; later
                            // rows only add counts to it.
                            result.addTally(tly);
                        }

                        // Runs for every matching row, so the counts from both rows of an interval
                        // add up in one tally.
                        convertCarTruckTally(rec, tly, toLeg, fromLeg);
                    }
                }

                ChannelData channel = pedCrossingChannels.get(fromLeg);
                HashMap<Long, VehicleTallyRec> pedestrianTalliesByTime = pedestrianTalliesByLegAndTime.get(fromLeg);

                if (pedestrianTalliesByTime == null) {
                    pedestrianTalliesByTime = new HashMap<Long, VehicleTallyRec>();
                    pedestrianTalliesByLegAndTime.put(fromLeg, pedestrianTalliesByTime);
                }

                VehicleTallyRec tly = pedestrianTalliesByTime.get(rec.getTime());
                if (tly == null) {
                    int period = 0;

                    if (periodMinutes < 60)
                        period = result.header.T.TD.getHourlySubPeriod(rec.MN);

                    tly = result.header.T.create(channel.getChannelID(), period, rec.getHourTime());

                    pedestrianTalliesByTime.put(rec.getTime(), tly);
                    result.addTally(tly);

                    // The CAR and TRUCK rows of an interval carry the same pedestrian columns, so
                    // only the row that opens the interval's crossing tally adds them.
                    TrafficMonitoringTallyFieldNamespace.peds.add(rec.getPedCount(fromLeg), tly);
                }
            }
        }

        // Both ends are hour starts, so for rows running from 07:00 to 08:45 the range is 07:00 to
        // 08:00.
        result.header.S.SR.set(minTime, maxTime);

        return result;
    }

    /**
     * Adds the row's count for the movement to the vehicle type that matches TMC_TYPE, ignoring
     * case: 1 for CAR, 2 for TRUCK. A row of any other type adds only to the motorized field
     * total.
     */
    private void convertCarTruckTally(TableRec rec, VehicleTallyRec result, ChannelDirEnum toLeg, ChannelDirEnum fromLeg) throws Exception {
        int motorized = rec.getCarTruckCount(fromLeg, toLeg);

        if (rec.TMC_TYPE.equalsIgnoreCase("CAR"))
            result.addVehType(1, motorized);
        else if (rec.TMC_TYPE.equalsIgnoreCase("TRUCK"))
            result.addVehType(2, motorized);

        TrafficMonitoringTallyFieldNamespace.motorized.add(motorized, result);
    }

    /**
     * Parsed export: the leg order from the header row and one TableRec per data row, in file
     * order.
     */
    class TMDExportData {
        public final List<ChannelDirEnum> orderOfLegs = new ArrayList<ChannelDirEnum>();
        public final List<TableRec> recs = new ArrayList<TableRec>();

        /**
         * Returns 0 for an export with no rows. Otherwise it parses IntId of the first row and
         * throws NumberFormatException if that is not an integer.
         */
        public int getIntersectionID() {
            if (recs.size() == 0)
                return 0;

            return Integer.parseInt(recs.get(0).IntId);
        }

        /**
         * Needs at least two rows. The interval length is the gap between the first two rows' MN,
         * with an end of 0 read as 60 to cross the hour. MN 0 then 15 gives 15, MN 45 then 0 gives
         * 15, and MN 0 then 0 gives 60.
         */
        public int getPeriodMinutes() {
            int startMin = recs.get(0).MN;
            int endMin = recs.get(1).MN;

            if (endMin == 0)
                endMin = 60;

            return endMin - startMin;
        }
    }

    /**
     * Legs are added in the order their totals columns appear, and that order decides which
     * five-column block of each data row belongs to which leg. Header cells with other text add
     * nothing.
     */
    private void parseHeaderRow(String rowData, List<ChannelDirEnum> resultOrderOfLegs) {
        List<String> allTD = convertTRToTD(rowData);

        List<String> tdValues = convertTDValues(allTD);

        // A bound's totals column names the leg the traffic approaches from (northbound comes from the south leg)
        for (String v : tdValues) {
            if (v.equals("NB_TOTAL"))
                resultOrderOfLegs.add(ChannelDirEnum.s);

            if (v.equals("EB_TOTAL"))
                resultOrderOfLegs.add(ChannelDirEnum.w);

            if (v.equals("SB_TOTAL"))
                resultOrderOfLegs.add(ChannelDirEnum.n);

            if (v.equals("WB_TOTAL"))
                resultOrderOfLegs.add(ChannelDirEnum.e);
        }
    }

    /**
     * Keeps only cells that have text between a '>' and a following '<', trimmed. Positions in the
     * result therefore count only the cells that had such text.
     */
    private List<String> convertTDValues(List<String> allTD) {
        List<String> result = new ArrayList<String>();

        for (String td : allTD) {
            String value = getContentsOfTD(td);
            if (value != null)
                result.add(value.trim());
        }
        return result;
    }

    /**
     * The first tr chunk is always taken as the header, so the file must contain at least one row.
     * Each later row becomes a TableRec, and any parse failure is rethrown with the row index and
     * the raw row text.
     */
    public TMDExportData loadAsHTML(File file) throws Exception

    {
        StringBuilder s = loadTextFileToString(file);

        List<String> allRows = convertToTR(s);

        TMDExportData result = new TMDExportData();

        parseHeaderRow(allRows.get(0), result.orderOfLegs);

        for (int row=1; row<allRows.size(); row++)  {
            String rowData = allRows.get(row);

            List<String> allTD = convertTRToTD(rowData);

            List<String> allTDValues = convertTDValues(allTD);

            try {
                TableRec rec = convertValuesToTableRec(result.orderOfLegs, allTDValues);

                result.recs.add(rec);
            }
            catch (Exception ex) {
                throw new Exception("Error in row " + row + ": " + rowData, ex);
            }
        }

        return result;
    }

    /**
     * Returns the text between the first '>' and the next '<'. For <td class=x>12</td> that is 12.
     * For <td><b>5</b></td> it is an empty string, because the inner tag starts right after the
     * first '>'. Returns null when either mark is missing.
     */
    private String getContentsOfTD(String td) {
        int posFirstClose = td.indexOf('>');
        if (posFirstClose > -1)  {
            int posLastOpen = td.indexOf('<', posFirstClose+1);

            if (posLastOpen > -1) {
                return td.substring(posFirstClose+1, posLastOpen);
            }
        }

        return null;
    }

    /**
     * Lines are trimmed and joined with no separator, so a tag split across lines is put back
     * together, but words on adjoining lines run into each other. FileReader decodes the file with
     * the platform default charset.
     */
    private StringBuilder loadTextFileToString(File file) throws IOException {
        StringBuilder s = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line = reader.readLine();
            while (line != null) {
                s.append(line.trim());
                line = reader.readLine();
            }

        } finally {
            reader.close();
        }
        return s;
    }

    private List<String> convertTRToTD(String tr) {
        return splitOpenClose(tr, "td");
    }

    private List<String> convertToTR(StringBuilder s) {
        return splitOpenClose(s.toString(), "tr");
    }


    /**
     * Returns each chunk from an opening tag to its close tag. It looks for the lowercase form
     * first and tries the uppercase form only when no lowercase one is left. Chunks are cut at
     * posEnd + 5, which is the length of a close tag for a two-letter name such as tr or td. An
     * opening tag with no later close tag ends the scan.
     */
    private List<String> splitOpenClose(String s, String TAG) {
        String TAG_OPEN_lwr = "<" + TAG.toLowerCase();
        String TAG_OPEN_upper = "<" + TAG.toUpperCase();
        String TAG_CLOSE_lwr = "</" + TAG.toLowerCase() + ">";
        String TAG_CLOSE_upper = "</" + TAG.toUpperCase() + ">";

        ArrayList<String> tr = new ArrayList<String>();

        int posStart = s.indexOf(TAG_OPEN_lwr);
        if (posStart == -1)
            posStart = s.indexOf(TAG_OPEN_upper);
        if (posStart == -1)
            return tr;

        int posEnd = s.indexOf(TAG_CLOSE_lwr, posStart);
        if (posEnd == -1)
            posEnd = s.indexOf(TAG_CLOSE_upper, posStart);
        if (posEnd == -1)
            return tr;

        do {
            tr.add(s.substring(posStart, posEnd + 5));

            // The next opening tag is searched from the previous close tag, so text between chunks
            // is skipped.
            posStart = s.indexOf(TAG_OPEN_lwr, posEnd);
            if (posStart == -1)
                posStart = s.indexOf(TAG_OPEN_upper, posEnd);
            if (posStart == -1)
                return tr;

            posEnd = s.indexOf(TAG_CLOSE_lwr, posStart);
            if (posEnd == -1)
                posEnd = s.indexOf(TAG_CLOSE_upper, posStart);
        }
        while (posEnd != -1);

        return tr;
    }

    /**
     * Shared by every call to convertValuesToTableRec on this instance; it parses dates as month,
     * day, then a four-digit year.
     */
    private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("MM-dd-yyyy");

    /**
     * Column layout: 0 type, 1 IntId, 2 date, 3 HR, 4 MN, then a five-column block for each header
     * leg, then interval total, local ID, four road names and city. With four legs the blocks fill
     * columns 5 to 24, the total is 25, the local ID 26, the roads 27 to 30 and the city 31.
     */
    public TableRec convertValuesToTableRec(List<ChannelDirEnum> headerOrderOfLegs,
                                            List<String> tdValues) throws ParseException {
        TableRec result = new TableRec();
        result.TMC_TYPE = tdValues.get(0);
        result.IntId = tdValues.get(1);
        result.DATE = sdf.parse(tdValues.get(2)).getTime();
        result.HR = Integer.parseInt(tdValues.get(3));
        result.MN = Integer.parseInt(tdValues.get(4));

        int col=5;
        for (ChannelDirEnum leg : headerOrderOfLegs) {
            // A leg's block goes to the bound whose totals column named that leg in the header;
            // for example, n goes to SB.
            switch (leg) {
                case n:
                    setTableBoundRec(result.SB, tdValues, col);
                    break;
                case e:
                    setTableBoundRec(result.WB, tdValues, col);
                    break;
                case s:
                    setTableBoundRec(result.NB, tdValues, col);
                    break;
                case w:
                    setTableBoundRec(result.EB, tdValues, col);
                    break;
            }

            col += 5;
        }

        // A total that does not parse leaves INTERVAL_TOTAL at 0 instead of failing the row.
        String intTot = tdValues.get(col++);
        try {
            result.INTERVAL_TOTAL = Integer.parseInt(intTot);
        }
        catch (Exception ex) {}

        result.LOCAL_ID = tdValues.get(col++);

        result.ROAD[0] = tdValues.get(col++);
        result.ROAD[1] = tdValues.get(col++);
        result.ROAD[2] = tdValues.get(col++);
        result.ROAD[3] = tdValues.get(col++);

        result.City1 = tdValues.get(col++);

        return result;
    }

    /**
     * Empty or non-numeric cells become 0 through parseInt, so a blank count never fails a row.
     */
    private void setTableBoundRec(TableBoundRec result, List<String> tdValues, int startingPos) {
        result.L = parseInt(tdValues.get(startingPos+0));
        result.T = parseInt(tdValues.get(startingPos+1));
        result.R = parseInt(tdValues.get(startingPos+2));
        result.PD = parseInt(tdValues.get(startingPos+3));
        result.TOTAL = parseInt(tdValues.get(startingPos+4));
    }

    /**
     * Values arrive already trimmed by convertTDValues, so surrounding spaces do not reach
     * Integer.parseInt here.
     */
    private int parseInt(String value) {
        try {
            if (value.length() == 0)
                return 0;

            return Integer.parseInt(value);
        }
        catch (NumberFormatException ex) {
            return 0;
        }
    }


    /**
     * Holds one data row. Counts are stored per bound, and the getters translate an approach leg
     * into its bound.
     */
    public class TableRec implements TimedObject {
        public String TMC_TYPE;
        public String IntId;
        public long DATE;
        public int HR;
        public int MN;
        public final TableBoundRec NB = new TableBoundRec("South->North");
        public final TableBoundRec EB = new TableBoundRec("West->East");
        public final TableBoundRec SB = new TableBoundRec("North->South");
        public final TableBoundRec WB = new TableBoundRec("East->West");
        public int INTERVAL_TOTAL;
        public String LOCAL_ID;

        public int getPedCount(ChannelDirEnum leg) {
            TableBoundRec r = getBoundRec(leg);

            return r != null ? r.PD : 0;
        }

        /**
         * Maps an approach leg to the bound block that holds its counts. Legs other than n, e, s
         * and w give null, which getPedCount turns into 0.
         */
        private TableBoundRec getBoundRec(ChannelDirEnum fromLeg) {
            switch (fromLeg) {
                case n:
                    return SB;

                case e:
                    return WB;

                case s:
                    return NB;

                case w:
                    return EB;
            }

            return null;
        }

        /**
         * Picks the count for a movement from the from-leg's block. For the north leg, east gives
         * L, south gives T and west gives R, and the other legs rotate the same way. A movement
         * back to the same leg gives 0, and so does any leg outside n, e, s and w.
         */
        public int getCarTruckCount(ChannelDirEnum fromLeg, ChannelDirEnum toLeg) {
            TableBoundRec r = getBoundRec(fromLeg);

            switch (fromLeg) {
                case n:

                    switch (toLeg) {
                        case n:
                            return 0;
                        case e:
                            return r.L;
                        case s:
                            return r.T;
                        case w:
                            return r.R;
                        default:
                            return 0;
                    }


                case e:
                    switch (toLeg) {
                        case n:
                            return r.R;
                        case e:
                            return 0;
                        case s:
                            return r.L;
                        case w:
                            return r.T;
                        default:
                            return 0;
                    }



                case s:
                    switch (toLeg) {
                        case n:
                            return r.T;
                        case e:
                            return r.R;
                        case s:
                            return 0;
                        case w:
                            return r.L;
                        default:
                            return 0;
                    }

                case w:
                    switch (toLeg) {
                        case n:
                            return r.L;
                        case e:
                            return r.T;
                        case s:
                            return r.R;
                        case w:
                            return 0;
                        default:
                            return 0;
                    }
            }

            return 0;
        }

        public final String[] ROAD = new String[4];
        public String City1;

        @Override
        public long getTime() {
            // Interval start: for HR 7 and MN 15 this is DATE plus 7 hours and 15 minutes. Tallies
            // are keyed on this value.
            return getHourTime() + MN * TimeUtils.MSEC_IN_MINUTE;
        }

        public long getHourTime()
        {
            // DATE is the parsed day at midnight in sdf's time zone, so this gives the start of
            // the row's hour.
            return DATE + HR * TimeUtils.MSEC_IN_HOUR;
        }
    }

    /**
     * Counts for one bound; name is used only by toString.
     */
    public class TableBoundRec {
        private TableBoundRec(String name) {
            this.name = name;
        }
        private final String name;

        public int L;
        public int T;
        public int R;
        public int PD;
        public int TOTAL;

        @Override
        public String toString() {
            return name;
        }
    }
}
