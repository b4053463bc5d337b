/*
 * Decodes HiTrac 100 text files, one vehicle record per line, into HiTracVecRecord objects and
 * from there into Vehicle objects. parse splits a line on the structure's delimiter characters and
 * reads the fields in a fixed order. It consumes tokens only for fields whose flag in structure is
 * set, so the shared structure filled by configSet decides the layout that every later parse
 * expects. doProduce passes records downstream one line at a time, and load gathers them with
 * error counts. createStation samples the first lines to build a station with lanes, directions
 * and an estimated speed limit.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.SpeedMonitor;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class HiTrac100Parser extends TrafficFileDecoder {

    /**
     * parse picks one of the five date patterns below according to whether the time field carries
     * milliseconds and which date flags the structure has set.
     */
    protected SimpleDateFormat sdf_ShortAus = null;
    protected SimpleDateFormat sdf_USA1 = null;

    protected SimpleDateFormat sdf_LongAus = null;
    protected SimpleDateFormat sdf_USA2 = null;

    protected SimpleDateFormat sdf_USA3 = null;

    /**
     * It contains the ways the data is stored.
     */
    public final HiTracRecordStructure structure = new HiTracRecordStructure();

    /**
     * Registration key; createStation also stamps it on each station it builds as that station's
     * file format reader.
     */
    private String KEY = "hitrac100";

    public HiTrac100Parser() {
        sdf_ShortAus = TimeUtils.simpleDateFormat("dd/MM/yyyy HH:mm:ss");
        sdf_USA1 = TimeUtils.simpleDateFormat("MM-dd-yyyy HH:mm:ss");

        sdf_LongAus = TimeUtils.simpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS");
        sdf_USA2 = TimeUtils.simpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS");

        sdf_USA3 = TimeUtils.simpleDateFormat("MM/dd/yyyy HH:mm:ss");

        // Registers the decoder's descriptive info and its default station QC parameters, which
        // createStation later copies into each new station.
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().key = KEY;
        super.getInfo().description = "HiTrac 100";
        super.getInfo().setVendor(EquipmentVendor.TDC);
        super.getInfo().device = "Hitrac 100";
        super.getInfo().setFormatAsText(true);

        super.getInfo().qcclassname_vbv = HiTracQACheck.class.getName();
        super.getInfo().setChannel(1, 8);

        super.getInfo().stationQCParams.setProperty("statusmask", "0");// no filter
        super.getInfo().stationQCParams.setProperty("filternonzerosta", "true");
        super.getInfo().stationQCParams.setProperty("fracnonzerovalid", "0.01");
    }

    @Override
    public void doProduce(String address) throws Exception {
        // This entry point always parses with the variation 1 field order.
        boolean variation1_or_variation2 = true;

        // The status mask is read from the site's statusmask logger property, with 0 passed as the
        // second argument.
        doProduce(address, super.getSite()
                        .getLoggerProperty("statusmask", 0),
                variation1_or_variation2);
    }

    /**
     * Parses the file as either variation 1 or variation 2.
     *
     * @param fileName
     * @param statusMask
     * @param variation1_or_variation2 true for variation 1
     * @throws Exception
     */
    public void doProduce(String fileName, int statusMask, boolean variation1_or_variation2) throws Exception {
        // Reads line by line while the reader reports ready; each line is parsed, converted with
        // the status mask and handed on by goForward.
        LineNumberReader reader = new LineNumberReader(new FileReader(fileName));
        try {
            while (reader.ready()) {
                String nextline = reader.readLine();
                try {
                    Vehicle v = parse(nextline, variation1_or_variation2).toVehicle(statusMask);

                    goForward(v);
                } catch (Exception ex) {
                    // A failing line is reported through forward and skipped, so one malformed
                    // record does not stop the rest of the file.
                    super.forward(ex);
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Holds the records from load plus a tally of lines that failed to parse; lastErrorLine is the
     * 1-based line number of the most recent failure and lastError is its exception.
     */
    public static class HiTracVecRecordListWithErrors extends ArrayList<HiTracVecRecord> {

        private static final long serialVersionUID = 1L;

        public int errors = 0;
        public int lastErrorLine = 0;
        public Exception lastError = null;

        /**
         * Adds to the caller's list each 1-based lane number not already in it, in order of first
         * appearance; for stored lanes 0, 1, 0 it adds 1 and then 2.
         */
        public void getChannels(List<Integer> channels) {
            for (HiTracVecRecord v : this) {
                int lane = (v.getLane() + 1);
                if (!channels.contains(lane)) {
                    channels.add(lane);
                }
            }
        }
    }

    /**
     * Loads a HiTrac 100 file.
     *
     * @param fileName
     * @throws Exception
     */
    public HiTracVecRecordListWithErrors load(File fileName, boolean variation1_or_variation2) throws Exception {
        HiTracVecRecordListWithErrors result = new HiTracVecRecordListWithErrors();
        LineNumberReader reader = new LineNumberReader(new FileReader(fileName));
        try {
            int lineID = 0;
            while (reader.ready()) {
                String line = reader.readLine();

                lineID++;
                try {
                    HiTracVecRecord v = parse(line, variation1_or_variation2);
                    result.add(v);
                } catch (Exception e) {
                    result.lastError = e;
                    result.errors++;
                    result.lastErrorLine = lineID;
                }
            }
        } finally {
            reader.close();
        }
        return result;
    }

    @Override
    public TrafficMonitoringStation createStation(File file) throws Exception {
        String lastStationId = null;

        // Fixed at 16 entries and indexed by the lane number of the file (parse keeps it 0-based),
        // so a lane field above 15 throws.
        boolean hasLanes[] = new boolean[16];
        String[] dirs = new String[16];
        String laneNames[] = new String[16];
        int maxLane = 0;
        // Collects speeds from the sampled vehicles so that a speed limit can be estimated for the
        // station.
        SpeedMonitor mon = SpeedMonitor.createSimple();

        LineNumberReader reader = new LineNumberReader(new FileReader(file));
        int countRecs = 0;
        try {
            while (reader.ready()) {
                // Always parsed with the variation 1 field order; a line that fails to parse
                // throws out of this method, unlike in load.
                HiTracVecRecord nextRec = parse(reader.readLine(), true);

                countRecs++;
                lastStationId = nextRec.siteId;
                // parse stores the lane 0-based, so adding 1 restores the number written in the
                // file, and that number serves as the array index.
                hasLanes[nextRec.lane + 1] = true;
                dirs[nextRec.lane + 1] = nextRec.directionName;
                laneNames[nextRec.lane + 1] = nextRec.laneName;
                if (nextRec.lane + 1 > maxLane) {
                    maxLane = nextRec.lane + 1;
                }

                mon.doFilter(nextRec.toVehicle(0));

                // Sampling stops after 100 records, so lanes that first appear later in the file
                // are not part of the station.
                if (countRecs == 100) {
                    break;
                }
            }
        } finally {
            reader.close();
        }

        // maxLane holds the highest lane number seen, 0 when no record was read.
        if (maxLane == 0) {
            return null;
        }

        // Sized by the highest lane number, so a lane in between that saw no record still gets a
        // position; records on lanes 1 and 3 give three positions.
        TrafficMonitoringStation result = new TrafficMonitoringStation(maxLane);
        result.setClientID(lastStationId);
        result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
        result.setFileFormatReader(KEY);
        result.setSpeedLimit(mon.estimateLimit(true));

        // copy the default QCC params
        Properties p = new Properties();
        // Copied into a new Properties object, so changes made to the station's properties do not
        // alter the decoder's defaults.
        p.putAll(this.getInfo().stationQCParams);
        result.addLoggerProperties(p);

        // Position i describes lane i+1; a lane with no records gets no direction and a null
        // description, as the middle position does in the lanes 1 and 3 example.
        for (int i = 0; i < maxLane; i++) {
            result.getPosition(i).setLane(i + 1);
            if (dirs[i + 1] != null) {
                Compass compass = Compass.fromString(dirs[i + 1]);
                result.getPosition(i).setDirection(compass);
            }
            result.getPosition(i).setDescription(laneNames[i + 1]);
        }

        return result;
    }

    /**
     * Trims the next field; when a line has fewer fields than the structure expects,
     * StringTokenizer throws NoSuchElementException and the whole line fails.
     */
    private String nextToken(StringTokenizer st) {
        String result = st.nextToken();
        return result.trim();
    }

    /**
     * Each enabled flag consumes tokens in exactly the order written here, so reordering these
     * blocks changes which file column feeds which record field.
     */
    public HiTracVecRecord parse(String record, boolean variation1_or_variation2) throws Exception {

        HiTracVecRecord rec = new HiTracVecRecord();

        // Each character of token is a delimiter and runs of delimiters are merged, so an empty
        // field is skipped rather than read as empty, and every later field shifts.
        StringTokenizer st = new StringTokenizer(record, this.structure.token);

        if (structure.hasSiteId) {
            rec.siteId = nextToken(st);
        }
        if (structure.hasSerialNumber) {
            rec.serialNumber = Integer.parseInt(nextToken(st));
        }
        if (structure.hasSiteNumber) {
            rec.siteNumber = Integer.parseInt(nextToken(st));
        }

        if (structure.hasDateTime()) {
            String date = nextToken(st);
            String time = nextToken(st);
            // Eight characters means HH:mm:ss without milliseconds; hasDateTimeAus is checked
            // first and then hasDateTimeUSAOther, and the dash US pattern is used when neither is
            // set.
            if (time.length() == 8) {
                if (structure.hasDateTimeAus) {
                    rec.date = sdf_ShortAus.parse(date + ' ' + time).getTime();
                } else {
                    if (structure.hasDateTimeUSAOther) {
                        rec.date = sdf_USA3.parse(date + ' ' + time).getTime();
                    } else {
                        rec.date = sdf_USA1.parse(date + ' ' + time).getTime();
                    }
                }
            } else { // time includes millis

                // The fourth colon-separated part is the millisecond fraction; when it has one or
                // two digits a 0 is appended, so 12:30:45:12 becomes 12:30:45:120.
                String[] fields = StringTool.split(time, ':');
                String dateToParse;
                if (fields[3].length() > 2) {
                    dateToParse = date + ' ' + time;
                } else {
                    dateToParse = date + ' ' + time + "0";
                }

                // With milliseconds only the Australian and dash US patterns are used;
                // hasDateTimeUSAOther is not consulted here.
                if (structure.hasDateTimeAus) {
                    rec.date = sdf_LongAus.parse(dateToParse).getTime();
                } else {
                    rec.date = sdf_USA2.parse(dateToParse).getTime();
                }
            }
        }

        if (structure.hasLaneId) {
            // Stored 0-based, so a file lane of 1 becomes 0.
            rec.lane = Integer.parseInt(nextToken(st)) - 1;
        }

        if (structure.hasDirectionName) {
            rec.directionName = nextToken(st);
        }
        if (structure.hasDirectionId) {
            rec.directionId = Integer.parseInt(nextToken(st));
        }

        if (structure.hasLaneName) {
            rec.laneName = nextToken(st);
        }

        // The two variations order their middle fields differently. Variation 1 reads validity
        // first and ends with two unnamed integers. Variation 2 skips a straddle field, reads the
        // gap, and reads validity after the class.
        if (variation1_or_variation2) {

            if (structure.hasValidity) {
                rec.validity = Integer.parseInt(nextToken(st));
            }

            if (structure.hasOverloaded) {
                // Only a field starting with Y sets the flag; any other first character leaves it
                // false.
                rec.isOverloaded = nextToken(st).charAt(0) == 'Y';
            }

            if (structure.hasClassIndex) {
                rec.classIndex = Integer.parseInt(nextToken(st));
            }

            if (structure.hasChassisCode) {
                rec.chassis.Code = Integer.parseInt(nextToken(st));//chassisCode
            }

            if (structure.hasLegalStatus) {
                rec.legalStatus = Integer.parseInt(nextToken(st));
            }

            if (structure.hasUNKNOWN_INT_5) {
                rec.UNKNOWN_INT_5 = Integer.parseInt(nextToken(st));
            }

            if (structure.hasUNKNOWN_INT_6) {
                rec.UNKNOWN_INT_6 = Integer.parseInt(nextToken(st));
            }

        } else {

            if (structure.hasStraddle) {
                nextToken(st);// straddle field is skipped
            }

            if (structure.hasOverloaded) {
                rec.isOverloaded = nextToken(st).charAt(0) == 'Y';
            }

            if (structure.hasClassIndex) {
                rec.classIndex = Integer.parseInt(nextToken(st));
            }

            if (structure.hasGap) {
                rec.gapLengthCm = Integer.parseInt(nextToken(st));
            }

            if (structure.hasValidity) {
                rec.validity = Integer.parseInt(nextToken(st));
            }

            if (structure.hasLegalStatus) {
                rec.legalStatus = Integer.parseInt(nextToken(st));
            }

        }

        if (structure.hasHeadway) {
            rec.headwayMSec = Integer.parseInt(nextToken(st));
        }

        if (structure.hasSpeedKPH) {
            rec.speedKph = Double.parseDouble(nextToken(st));
        }
        // If both speed flags are set, both fields are consumed and this converted value replaces
        // the one above; 50 mph gives 80.4672 kph.
        if (structure.hasSpeedMPH) {
            rec.speedKph = 1.609344 * Double.parseDouble(nextToken(st));
        }

        if (structure.hasClassName) {
            rec.className = nextToken(st);
        }

        if (structure.hasAxleCount) {
            rec.setAxles(Integer.parseInt(nextToken(st)));
        }

        if (structure.hasGrossWeight) {
            rec.grossWeightKg = Integer.parseInt(nextToken(st));
        }

        if (structure.hasLength) {
            rec.lengthCm = Integer.parseInt(nextToken(st));
        }

        if (structure.hasTemperature) {
            rec.temperatureSurface = Integer.parseInt(nextToken(st));
        }

        // Per-axle fields are read only for more than one axle; with one axle or none, none of
        // these tokens are consumed.
        if (rec.getAxles() > 1) {

            if (structure.hasAxleWeight) {
                for (int i = 0; i < rec.axles; i++) {
                    rec.axleWeightKg[i] = Integer.parseInt(nextToken(st));
                }
            }

            if (structure.hasAxleName) {
                for (int i = 0; i < rec.axles; i++) {
                    rec.axleName[i] = nextToken(st);
                }
            }

            if (structure.hasWheelbase) {
                rec.wheelBase = Integer.parseInt(nextToken(st));
            }

            if (structure.hasAxleSpacing) {
                // Spacings lie between consecutive axles, so 3 axles read 2 values.
                for (int i = 0; i < rec.axles - 1; i++) {
                    // For axle spacings only.
                    rec.axleSpacingCm[i] = Integer.parseInt(nextToken(st));
                }
            }
        }

        // Variation 2 places the chassis code and profile after the axle data, while variation 1
        // reads the code earlier.
        if (!variation1_or_variation2) {
            if (structure.hasChassisCode) {
                rec.chassis.Code = Integer.parseInt(nextToken(st));
            }

            if (structure.hasChassisProfile) {
                // Reads six integers in order: front, middle, rear, each with the true entry
                // before the false one.
                rec.chassis.set(HiTracVehicleChassisData.Position.Front, true, Integer.parseInt(nextToken(st)));
                rec.chassis.set(HiTracVehicleChassisData.Position.Front, false, Integer.parseInt(nextToken(st)));

                rec.chassis.set(HiTracVehicleChassisData.Position.Middle, true, Integer.parseInt(nextToken(st)));
                rec.chassis.set(HiTracVehicleChassisData.Position.Middle, false, Integer.parseInt(nextToken(st)));

                rec.chassis.set(HiTracVehicleChassisData.Position.Rear, true, Integer.parseInt(nextToken(st)));
                rec.chassis.set(HiTracVehicleChassisData.Position.Rear, false, Integer.parseInt(nextToken(st)));
            }
        }
        return rec;
    }

    @Override
    protected void configSet(DecoderConfigurationData value) throws Exception {
        // now set structure (used in read)
        this.structure.setFromConfig(value.getConfigurationData());
        // Keeps the advertised temperature data type in step with the structure's temperature
        // flag.
        super.getInfo().dataTypes.hasTemperature = this.structure.hasTemperature;
    }

    private int parseClassId(String value, int defaultValue) {
        // A value ending in N yields the default, so 12N gives defaultValue and 12 gives 12; an
        // empty value throws StringIndexOutOfBoundsException and other non-numeric text throws
        // NumberFormatException.
        if (value.charAt(value.length() - 1) == 'N') {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

}
