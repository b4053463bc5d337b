/*
 * Decodes AADI RED text files into vehicle records, and reads their header to set up a station and
 * fill tabular metadata. doProduce reads the fixed header lines with readHeader. It then turns
 * each tab-separated line that starts with the record marker into a REDVehRec, passes it through a
 * per-lane counter checker, and hands all records to the base class. REDHeader keeps each lane
 * both in an array indexed by lane number and in laneIDList in header order, and createStation and
 * getTabularMetaData walk that list. getStationId and getDate take the station ID and date from
 * the file name through REDFileIdentifier, not from the file contents.
 */
package com.caldelin.wim.aadi;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MataDataLaneInfo;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class REDFileDecoder extends TrafficFileDecoder {
    /**
     * Shared by every REDVehRec.toVehicle call; the pattern expects day, month and four-digit year
     * separated by dots, then a 24-hour time.
     */
    private static final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("dd.MM.yyyy HH:mm:ss");

    private char VEH_REC_ID = 'L'; //first field of a vehicle record line

    public REDFileDecoder() {
        // Declares a text format without weight data on channels 1 to 8, which matches the
        // nine-slot lane array in REDHeader.
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().dataTypes.hasWeight = false;
        super.getInfo().key = "aadi_red";
        super.getInfo().description = "RED Decoder for Traffic 7";
        super.getInfo().setVendor(EquipmentVendor.AADI);
        super.getInfo().device = "AADI";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 8);
        super.getInfo().canExtractTabularMetaData = true;
    }

    @Override
    public void doProduce(String rawFile) throws Exception {

        ArrayList<VehicleRecordBuilder> recs = new ArrayList<VehicleRecordBuilder>();

        ArrayList<CounterResetEvent> resetEvents = new ArrayList<CounterResetEvent>();

        LineNumberReader reader = new LineNumberReader(new FileReader(rawFile));

        try {
            // Consumes exactly fourteen header lines from the same reader, so the loop below
            // starts at the first data line.
            REDHeader header = readHeader(reader);

            // The counter array is indexed by lane number, so it is sized to cover every lane
            // number the header can hold.
            CounterResetChecker resetChecker = new CounterResetChecker(header.lanes.length - 1);

            while (reader.ready()) {
                String[] fields = StringTool.split(reader.readLine(), '\t');
                // Only lines whose first character is the vehicle record marker are decoded; any
                // other line after the header is skipped, including an empty line.
                if (fields[0] != null && fields[0].charAt(0) == VEH_REC_ID) {
                    REDVehRec vehRec = readVehRecL(fields);
                    recs.add(vehRec);
                    // The checker stores each lane's counter even when it finds no reset, so
                    // records must be checked in file order.
                    CounterResetEvent event = resetChecker.check(vehRec);
                    if (event != null) resetEvents.add(event);
                }
            }
        } finally {
            reader.close();
        }

        // The records are passed on only after the whole file has been read and the reader closed.
        super.goForwardVehicleRecordBuilder(recs, TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
    }

    /**
     * Opens its own reader, so callers that only need header data, such as createStation and
     * getTabularMetaData, never read the vehicle lines.
     */
    private REDHeader readHeader(File rawFile) throws Exception {
        LineNumberReader reader = new LineNumberReader(new FileReader(rawFile));
        try {
            return readHeader(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * The header is read as fixed positional lines, so an extra or missing line shifts every later
     * field. Only EV is trimmed, the three lane lines are combined by addLaneInfo, and the last
     * line supplies the column names in FIELDS.
     */
    private REDHeader readHeader(LineNumberReader reader) throws Exception {
        REDHeader result = new REDHeader();
        result.fileName = reader.readLine();
        result.STATENS = reader.readLine();
        result.FARTSTAVLE = reader.readLine();
        result.EV = reader.readLine().trim();
        result.Projeksjon = reader.readLine();
        result.DR7 = reader.readLine();
        result.Datarec = reader.readLine();
        result.Info = reader.readLine();
        result.DATE_THING = reader.readLine();
        result.DATA = reader.readLine();
        String Feltnavn = reader.readLine();
        String Feltbeskrivelse = reader.readLine();
        String Fartsgrense = reader.readLine();
        result.addLaneInfo(Feltnavn, Feltbeskrivelse, Fartsgrense);
        result.FIELDS = StringTool.split(reader.readLine(), '\t');
        return result;
    }

    /**
     * Pairs the counter value stored for a lane before the drop with the Lope value of the record
     * that fell below it.
     */
    public class CounterResetEvent {
        /**
         * previous, firstafterreset
         */
        public final int[] counterValues = new int[2];

        public CounterResetEvent(int previousCounterValue, REDVehRec veh) {
            counterValues[0] = previousCounterValue;
            counterValues[1] = veh.Lope;
        }
    }

    /**
     * Reports when the running vehicle counter of a lane goes down.
     */
    public class CounterResetChecker {
        private final int[] countersPerLane;

        /**
         * Allocates lanes + 1 entries so a lane number can index directly; with the 8 passed from
         * doProduce, lane numbers 0 to 8 fit and any other number throws
         * ArrayIndexOutOfBoundsException.
         */
        public CounterResetChecker(int lanes) {
            countersPerLane = new int[lanes + 1];
        }

        /**
         * Returns null when the counter holds or rises, and an event only when it falls; the
         * finally block stores the new value in both cases. For example, with 150 stored for lane
         * 2, a lane 2 record with Lope 3 yields an event of 150 and 3 and leaves 3 stored.
         * Counters start at 0, so a lane's first record only yields an event when its Lope is
         * negative.
         */
        public CounterResetEvent check(REDVehRec vehRec) {
            try {
                if (vehRec.Lope >= countersPerLane[vehRec.Felt]) {
                    return null;
                } else {
                    return new CounterResetEvent(countersPerLane[vehRec.Felt], vehRec);
                }
            } finally {
                countersPerLane[vehRec.Felt] = vehRec.Lope;
            }
        }

    }

    public class REDHeader {
        public String fileName;
        public String STATENS;
        public String FARTSTAVLE;
        public String EV;
        public String Sone;
        public String Nord;
        public String Projeksjon;
        public String DR7;
        public String Datarec;
        public String Info;
        public String DATE_THING;
        public String DATA;

        /**
         * Parses the first header line, not the name of the file being read, so that line must
         * follow the naming that REDFileIdentifier.parse expects.
         */
        public REDFileIdentifier.REDFileNameInfo toFileInfo() {
            REDFileIdentifier rfi = new REDFileIdentifier();
            return rfi.parse(fileName);
        }

        //indexed by lane number, lanes are numbered from 1
        private REDLaneRec[] lanes = new REDLaneRec[9];

        /**
         * Returns null for a lane number the header did not list, and throws for a number outside
         * 0 to 8.
         */
        public REDLaneRec getLane(int ID) {
            return lanes[ID];
        }

        /**
         * Holds lane numbers in header column order; this order sets the logging position indexes
         * in createStation and the field order in getTabularMetaData.
         */
        public final ArrayList<Integer> laneIDList = new ArrayList<Integer>();

        /**
         * column headers of the data lines
         */
        public String[] FIELDS;

        /**
         * @return number of lanes
         */
        public int addLaneInfo(String Feltnavn, String Feltbeskrivelse, String Fartsgrense) {
            // The three lines are read in step, so column i of each line describes the same lane.
            // A column whose lane number is not an integer, or is outside 0 to 8, is skipped. A
            // failure after the lane is created, such as a non-numeric speed or a short
            // description line, keeps the lane listed with the values set so far. A repeated lane
            // number replaces the array entry but is listed twice, and the returned count includes
            // both entries.
            String[] laneIDs = StringTool.split(Feltnavn, '\t');
            String[] fromPlace = StringTool.split(Feltbeskrivelse, '\t');
            String[] speeds = StringTool.split(Fartsgrense, '\t');
            //ignoring [0]
            for (int i = 1; i < laneIDs.length; i++) {
                try {
                    final int laneID = Integer.parseInt(laneIDs[i]);
                    lanes[laneID] = new REDLaneRec();
                    laneIDList.add(laneID);
                    lanes[laneID].Feltbeskrivelse = fromPlace[i];
                    lanes[laneID].Feltnavn = laneID;
                    lanes[laneID].Fartsgrense = Integer.parseInt(speeds[i]);
                } catch (Exception e) {
                }
            }
            return laneIDList.size();
        }

        public int numberOfLanes() {
            return laneIDList.size();
        }
    }

    public class REDLaneRec {
        public int Feltnavn; //int value
        public String Feltbeskrivelse;
        public int Fartsgrense;
    }

    public class REDVehRec implements VehicleRecordBuilder {
        public char Datatype; //always L
        public String Datotid;
        public int Felt;
        public double Hast;
        public double QHast;
        public double Lengde;
        public double Luke;
        public int U_max1;
        public int U_max2;
        public String Enheter;
        public int Port;
        public int Lope;
        public int Diffsek;

        @Override
        public Vehicle toVehicle() throws Exception {

            Vehicle result = new Vehicle(0);
            // Throws ParseException when Datotid does not match the pattern of sdf; the channel
            // comes from Felt and the vehicle id from Lope.
            result.setTime(sdf.parse(Datotid).getTime());
            result.setChannel(Felt);
            result.setLength(Lengde);
            result.setSpeed(Hast);

            EnheterDecoder ed = new EnheterDecoder(Enheter);
            result.setVendorstatus(ed.OtherStatus);
            result.setVehicleClass(ed.VehClass);

            result.setId(Lope);

            return result;
        }
    }

    /**
     * Reads thirteen columns strictly by position, in the order of the REDVehRec fields, without
     * consulting FIELDS. Fewer columns throw ArrayIndexOutOfBoundsException, and extra columns are
     * ignored.
     */
    private REDVehRec readVehRecL(String[] fields) throws Exception {
        REDVehRec result = new REDVehRec();
        int fieldID = 0;
        result.Datatype = fields[fieldID++].charAt(0);
        result.Datotid = fields[fieldID++];
        result.Felt = Integer.parseInt(fields[fieldID++]);
        result.Hast = Double.parseDouble(fields[fieldID++]);
        result.QHast = Double.parseDouble(fields[fieldID++]);
        result.Lengde = Double.parseDouble(fields[fieldID++]);
        result.Luke = Double.parseDouble(fields[fieldID++]);
        result.U_max1 = Integer.parseInt(fields[fieldID++]);
        result.U_max2 = Integer.parseInt(fields[fieldID++]);
        result.Enheter = fields[fieldID++];
        result.Port = Integer.parseInt(fields[fieldID++]);
        result.Lope = Integer.parseInt(fields[fieldID++]);
        result.Diffsek = Integer.parseInt(fields[fieldID++]);
        return result;
    }

    /**
     * Splits the Enheter value: the last four digits are a status, the digits before them the vehicle class.
     */
    public class EnheterDecoder {
        public final int VehClass;
        public int OtherStatus;

        /**
         * For an Enheter value of 1230004, VehClass is 123 and OtherStatus is 4. A value of four
         * characters or fewer has no class digits and throws, so toVehicle fails for that record.
         */
        private EnheterDecoder(String value) {
            VehClass = Integer.parseInt(value.substring(0, value.length() - 4));
            OtherStatus = Integer.parseInt(value.substring(value.length() - 4));
        }
    }

    @Override
    public int isRecognized(File file) {
        // Matches on the name suffix only, ignoring case, so any file ending in .red returns 1
        // without being opened.
        return file.getName().toUpperCase().endsWith(".RED") ? 1 : 0;
    }


    @Override
    public String[] getTabularMetaDataHeader(String language) {
        return new String[]{"Station ID", "Date", "Desc 1", "Desc 2", "DR7", "Dir 1", "Speed 1", "Dir 2", "Speed 2"};
    }

    @Override
    public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
        REDHeader header = readHeader(session.getCurrentFile());
        REDFileIdentifier rfi = new REDFileIdentifier();
        REDFileIdentifier.REDFileNameInfo fi = rfi.parse(session.getCurrentFile().getName());


        MetaDataFieldList result = new MetaDataFieldList(fi.stationID, 1, 8);
        result.setDateField(fi.getTimeInMillis());

        // Starting at index 2, the STATENS, FARTSTAVLE and DR7 header values fill the Desc 1, Desc
        // 2 and DR7 columns.
        int i = 2;
        result.setField(i++, header.STATENS);
        result.setField(i++, header.FARTSTAVLE);
        result.setField(i++, header.DR7);
        // Each lane adds its description and then its speed limit, so the first listed lane fills
        // Dir 1 and Speed 1 at indexes 5 and 6, and the second lane fills 7 and 8. The lane number
        // serves as both lane id and channel id. A lane that throws gets no lane info, and the
        // loop goes on.
        for (Integer laneID : header.laneIDList) {
            try {
                result.setField(i++, header.getLane(laneID).Feltbeskrivelse);
                result.setField(i++, header.getLane(laneID).Fartsgrense);
                MataDataLaneInfo mdli = new MataDataLaneInfo();
                mdli.laneId = laneID;
                mdli.channelId = laneID;
                result.addLaneInfo(mdli);
            } catch (Exception e) {
            }
        }

        return result;
    }

    @Override
    public String getStationId(File file) throws Exception {
        REDFileIdentifier red = new REDFileIdentifier();
        // Derived from the file name alone; the file is not opened.
        return red.parse(file.getName()).stationID;
    }

    @Override
    public long getDate(File file) throws Exception {
        REDFileIdentifier red = new REDFileIdentifier();
        // Uses the day encoded in the file name, converted by REDFileNameInfo.getTimeInMillis.
        return red.parse(file.getName()).getTimeInMillis();
    }

    @Override
    public TrafficMonitoringStation createStation(File file) throws Exception {
        REDHeader header = readHeader(file);

        // The station gets one logging position per entry in laneIDList, and position i is bound
        // to the i-th listed lane.
        TrafficMonitoringStation station = new TrafficMonitoringStation(header.numberOfLanes());
        station.setVolClassWIM(true, true, true, false);
        // Takes the station ID from the first header line, whereas getStationId uses the actual
        // file name.
        station.setClientID(header.toFileInfo().stationID);
        station.setDescription(header.STATENS);
        station.setCheckMass(false);
        station.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
        for (int i = 0; i < header.laneIDList.size(); i++) {
            LoggingPosition lp = station.getPosition(i);
            REDLaneRec lane = header.getLane(header.laneIDList.get(i));
            lp.setDescription(lane.Feltbeskrivelse);
            lp.setSpeed(lane.Fartsgrense);
            lp.setLane(lane.Feltnavn);
            lp.setHasClassWIM(true, false);
            // The channel is the lane number, which matches the channel each record gets from Felt
            // in toVehicle.
            station.setPositionChannel(lp, lane.Feltnavn);
        }
        return station;
    }

}
