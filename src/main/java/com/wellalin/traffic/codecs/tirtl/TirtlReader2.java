/*
 * Decodes TIRTL comma-separated vehicle files into TirtlRecord lists and passes them to the base
 * decoder's vehicle record builder, binding vehicles by channel only. doProduce either loads the
 * single named file or, with the R switch, every 15-minute period file for that file's day from
 * the same directory. load decompresses when needed, builds a schema from the header line,
 * converts each line through parseFields and convert, fills in missing classes, and tallies
 * records per lane. configSet copies switches into the shared options field, which later load
 * calls read. createStation samples about 200 vehicles to build a station with per-channel
 * positions and an estimated speed limit.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.common.SpeedMonitor;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TirtlReader2 extends TrafficFileDecoder
{

    /**
     * Holds the decoder switches; the R, RF, N and Z keys registered here are the same keys
     * configSet reads back.
     */
    public static class TirtlReader2Options
    {

        private boolean LOAD_SUB_HOURS_AS_1DAY = false;
        private boolean LOAD_PARTIAL_DAYS = false;
        public boolean CONVERT_NEGSPEED_TO_CHANNEL = false;
        public boolean ADD_TIMEZONE_TO_TIME = false;
        public int[] removeClassIDs;
        public void removeAusCars(){
            removeClassIDs = new int[]{1,2,14};
        }
        public boolean rebuildGCHourlyTallies = true;
        
        
        /**
         * Copies only the four switch-backed flags; removeClassIDs and rebuildGCHourlyTallies keep
         * this object's own values.
         */
        public void copyFrom(TirtlReader2Options other)
        {
            LOAD_SUB_HOURS_AS_1DAY = other.LOAD_SUB_HOURS_AS_1DAY;
            LOAD_PARTIAL_DAYS = other.LOAD_PARTIAL_DAYS;
            CONVERT_NEGSPEED_TO_CHANNEL = other.CONVERT_NEGSPEED_TO_CHANNEL;
            ADD_TIMEZONE_TO_TIME = other.ADD_TIMEZONE_TO_TIME;
        }

        public boolean loadPartialDays()
        {
            return LOAD_PARTIAL_DAYS;

        }

        public void setLoadPartialDays(boolean value)
        {
            LOAD_PARTIAL_DAYS = value;
        }

        /**
         * The inverse of RF: when partial days are not allowed, one missing period file aborts the
         * load before any file is read.
         */
        public boolean failIfNotAllFilesExist()
        {
            return !loadPartialDays();
        }

        /**
         * Each switch is registered with the current flag value as its default.
         */
        private void addToInfo(final TrafficFileDecoderInfo result)
        {
            DecoderConfigurationSwitch R = DecoderConfigurationSwitch.createAsBoolean("R", LOAD_SUB_HOURS_AS_1DAY);
            R.heading = "Merge 96 quarter hours (or 24 hours) into a single daily file";
            R.description = "Use this to merge quarter hour files into a single daily file to speed loading";
            result.addDecoderSwitch(R);

            DecoderConfigurationSwitch RF = DecoderConfigurationSwitch.createAsBoolean("RF", LOAD_PARTIAL_DAYS);
            RF.heading = "Load even if all sub-hours are not present";
            RF.description = "When the 'R' switch is on, and you want to prevent partial days from loading, set to false";
            result.addDecoderSwitch(RF);

            DecoderConfigurationSwitch N = DecoderConfigurationSwitch.createAsBoolean("N", CONVERT_NEGSPEED_TO_CHANNEL);
            N.heading = "Convert negative speeds into separate channels";
            N.description = "Use this to add 10 to the lane field of vehicles with negative speeds";
            result.addDecoderSwitch(N);

            DecoderConfigurationSwitch Z = DecoderConfigurationSwitch.createAsBoolean("Z", ADD_TIMEZONE_TO_TIME);
            Z.heading = "Add time zone field to timestamps";
            Z.description = "Use this to add add the timezone field to the timestamps";
            result.addDecoderSwitch(Z);
        }

        public Map<String, String> getAsConverterNativeOptions()
        {
            Map<String, String> result = new HashMap<>();
            result.put("R", "Merge 96 quarter hours (or 24 hours) into a single daily file");
            result.put("RF", "Load even if all sub-hours are not present");
            result.put("N", "Convert negative speeds into separate channels");
            result.put("Z", "Add time zone field to timestamps");
            return result;
        }
    }
    public char VEHICLE_PROPERTY_DELIMITER = ',';
    public static final char HEADER_PROPERTY_DELIMITER = ',';
    public final TirtlReader2Options options = new TirtlReader2Options();

    /**
     * Fixes the decoder's identity and channel range, then registers the kludge hour switch before
     * the four option switches.
     */
    public TirtlReader2()
    {
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().dataTypes.hasWeight = false;
        super.getInfo().setVendor(EquipmentVendor.CEOS);
        super.getInfo().device = "TIRTL";
        super.getInfo().key = "tirtl2";
        super.getInfo().description = "TIRTL CSV 2";
        super.getInfo().setFormatAsBinary();
        super.getInfo().qcclassname_vbv = TirtlQACheck.class.getName();
        super.getInfo().vendorCodeClassname = AXLE_STATUS.class.getName();
        super.getInfo().setChannel(1, 8);

        super.addKludgeHourSwitch();
        options.addToInfo(super.getInfo());
    }
    protected final static SimpleDateFormat dateFormat_DMY = TimeUtils.simpleDateFormat("dd/MM/yyyy");
    protected final static SimpleDateFormat dateFormat_MDY = TimeUtils.simpleDateFormat("MM/dd/yyyy");
    public final static SimpleDateFormat dateFormat_YMD = TimeUtils.simpleDateFormat("yyyy-MM-dd");
    protected final static SimpleDateFormat timeFormat = TimeUtils.simpleDateFormat("HH:mm:ss");

    /**
     * The address is a file path. With R, its name is parsed as a realtime filename so the whole
     * day is loaded from its parent directory, and the lane list is filled and then discarded;
     * otherwise one file is loaded with a 100-slot lane tally. Negative-speed and hour shifts are
     * applied to the loaded records before they are built.
     */
    @Override
    public final void doProduce(final String address) throws Exception
    {
        final File file = new File(address);

        List<TirtlRecord> tirtlVehs = new ArrayList<>();
        if (options.LOAD_SUB_HOURS_AS_1DAY)
        {
            TirtlRealtimeFilename fileName = new TirtlRealtimeFilename(file.getName());
            List<Integer> out_lanes = new ArrayList<>();
            loadRealtimeBZ2Data(file.getParentFile(), fileName, out_lanes, tirtlVehs, true);
        } else
        {
            int[] out_countInlanes100 = new int[100];
            load(file, tirtlVehs, out_countInlanes100, true);
        }
        if (options.CONVERT_NEGSPEED_TO_CHANNEL)
        {
            for (TirtlRecord tr : tirtlVehs)
            {
                // load already adds 10 to negative-speed lanes when N is set, so the check keeps a
                // second shift from happening: lane 3 becomes 13 in load and is left as 13 here.
                if (tr.getSignedSpeedKph() < 0.0 && tr.Lane_ShouldBeChannel < 10)
                {
                    tr.Lane_ShouldBeChannel += 10;
                }
            }
        }
        // The switch is in hours, so a value of -2 shifts every Time by -2 × MSEC_IN_HOUR.
        if (super.getKludgeHourSwitch() != 0)
        {
            fixTimeStamps(tirtlVehs, super.getKludgeHourSwitch() * TimeUtils.MSEC_IN_HOUR);
        }
        super.goForwardVehicleRecordBuilder(tirtlVehs, TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
        
    }

    /**
     * Each switch falls back to the current option value when it is not supplied, so options set
     * earlier in code survive a config without that key.
     */
    @Override
    public void configSet(DecoderConfigurationData value)
    {
        options.ADD_TIMEZONE_TO_TIME = value.getSimpleBooleanSwitch('Z', options.ADD_TIMEZONE_TO_TIME);
        options.CONVERT_NEGSPEED_TO_CHANNEL = value.getSimpleBooleanSwitch('N', options.CONVERT_NEGSPEED_TO_CHANNEL);
        options.LOAD_SUB_HOURS_AS_1DAY = value.getSimpleBooleanSwitch('R', options.LOAD_SUB_HOURS_AS_1DAY);
        options.LOAD_PARTIAL_DAYS = value.getSimpleBooleanSwitch("RF", options.LOAD_PARTIAL_DAYS);
    }

    private void fixTimeStamps(final List<TirtlRecord> tirtlVehs, final long addTimeMSEC)
    {
        for (TirtlRecord v : tirtlVehs)
        {
            v.Time += addTimeMSEC;
        }
    }

    /**
     * Missing names become null entries and are skipped when partial days are allowed; otherwise
     * getFilesThatExist throws before anything is loaded. Decompressed copies are always deleted
     * after reading.
     */
    public final List<TirtlRecord> loadFromDir(final File dir, final List<String> fileNames, final int[] out_countInlanes100) throws Exception
    {

        File[] filesThatExist = getFilesThatExist(dir, fileNames, options.loadPartialDays());
        boolean deleteCompressed = true;
        ArrayList<TirtlRecord> result = new ArrayList<>();
        for (File f : filesThatExist)
        {
            if (f != null)
            {
                load(f, result, out_countInlanes100, deleteCompressed);
            }
        }

        return result;
    }

    /**
     * ymd holds year, month and day at indexes 0, 1 and 2. The filename describes a 15-minute
     * vehicle csv file for that day, so the delegate loads each quarter-hour period; returns how
     * many files were loaded.
     */
    public final int loadRealtimeBZ2Data(final File dir, final String stationID, final int[] ymd,
            final int timeZoneInfo, final boolean addBZ2Extension,
            final List<Integer> out_lanes, final List<TirtlRecord> out_tirtlVehs,
            final boolean deleteDecompressed) throws Exception
    {
        TirtlRealtimeFilename fileName = new TirtlRealtimeFilename();
        fileName.stationID = stationID;
        fileName.dateTime.year = ymd[0];
        fileName.dateTime.month = ymd[1];
        fileName.dateTime.day = ymd[2];
        fileName.setIncrement(TirtlFilenameTimePeriod.m, 15);
        fileName.dataType = "vehicle";
        fileName.timeZone = timeZoneInfo;
        fileName.ext = "csv";
        if (addBZ2Extension)
        {
            fileName.zipExt = "bz2";
        }
        return loadRealtimeBZ2Data(dir, fileName, out_lanes, out_tirtlVehs, deleteDecompressed);
    }

    /**
     * The returned array is parallel to fileNames, with null where a file is missing; without
     * loadPartialDays the first missing file throws a FileNotFoundException carrying its name.
     */
    private static File[] getFilesThatExist(final File dir, final List<String> fileNames, final boolean loadPartialDays) throws FileNotFoundException
    {
        File[] filesThatExist = new File[fileNames.size()];
        for (int id = 0; id < fileNames.size(); id++)
        {
            File f = new File(dir, fileNames.get(id));
            if (f.exists())
            {
                filesThatExist[id] = f;
            } else if (!loadPartialDays)
            {
                throw new FileNotFoundException(f.getName());
            }
        }

        return filesThatExist;
    }

    /**
     * All period files share one lane tally. out_lanes receives the non-zero tallies in lane
     * order, not the lane numbers: tallies of 5 in lane 1 and 2 in lane 11 give [5, 2].
     */
    private final int loadRealtimeBZ2Data(final File dir, final TirtlRealtimeFilename fileName,
            final List<Integer> out_lanes,
            final List<TirtlRecord> out_tirtlVehs,
            final boolean deleteDecompressed) throws Exception
    {
        int result = 0;
        final int[] out_countInlanes100 = new int[100];
        File[] filesThatExist = getFilesThatExist(dir, fileName.getAllPeriodsForDay(), options.loadPartialDays());

        for (File original : filesThatExist)
        {
            if (original != null)
            {
                load(original, out_tirtlVehs, out_countInlanes100, deleteDecompressed);
                result++;
            }
        }

        for (int laneCount : out_countInlanes100)
        {
            if (laneCount > 0)
            {
                out_lanes.add(laneCount);
            }
        }
        return result;
    }

    public enum COMPRESSED
    {

        bz2, gz, zip;

        /**
         * These names are the extensions checkDecompress is asked to recognise.
         */
        public static String[] toStrings()
        {
            return new String[]{bz2.name(), gz.name(), zip.name()};
        }
    }

    /**
     * The first line must be the header that defines the schema; every following line is one
     * vehicle. Lane_ShouldBeChannel, after any +10 shift, indexes out_countInlanes100, so it must
     * fall within 0 to 99.
     */
    public void load(final File original, final List<TirtlRecord> out_tirtlVehs, final int[] out_countInlanes100, final boolean deleteDecompressed) throws Exception
    {
        final File address = checkDecompress(original, COMPRESSED.toStrings());
        
        // Worked out once per file from the current site rather than per line.
        boolean usingAustralianMCycles = usingMCycles(super.getSite());
        
        BufferedReader reader = new BufferedReader(new FileReader(address));
        try
        {
            final TirtlFileSchema schema = TirtlFileSchema.createFromFieldNames(reader.readLine(), HEADER_PROPERTY_DELIMITER);

            String line = null;
            int errors = 0;
            while ((line = reader.readLine()) != null)
            {
                try
                {
                    TirtlRecord rec = convert(line, schema);
                    // A class of 0 means no usable class field, so the class is looked up from the
                    // class name.
                    if (rec.VehicleClass==0)
                    { //field class not found
                        rec.VehicleClass = TirtlIxdalinClasses.getVehClassFromName(rec.VehicleClassName).index;
                    }
                    
                    // If the name lookup also gives 0, the record becomes class 14 only for sites
                    // using an ixdalin94 classifier.
                    if (rec.VehicleClass==0 && usingAustralianMCycles)
                    {
                        rec.VehicleClass = TirtlIxdalinClasses.CLASS_14.index;
                    }
                    
                    out_tirtlVehs.add(rec);
                    // Forward vehicles are tallied in their lane as read; with N a reverse vehicle
                    // in lane 2 is moved to lane 12 and counted in slot 12.
                    if (rec.getSignedSpeedKph() >= 0.0)
                    {
                        out_countInlanes100[rec.Lane_ShouldBeChannel]++;
                    } else
                    {
                        if (options.CONVERT_NEGSPEED_TO_CHANNEL)
                        {
                            rec.Lane_ShouldBeChannel += 10;
                        }
                        out_countInlanes100[rec.Lane_ShouldBeChannel]++;
                    }
                } catch (Exception ex)
                {
                    errors++;
                    // The error count is per file and never reset, so nine bad lines are skipped
                    // and the tenth ends the load by rethrowing its exception.
                    if (errors == 10)
                    {
                        throw ex;
                    }
                }
            }
        } finally
        {
            reader.close();
            reader = null;
        }
        // checkDecompress hands back the original when nothing was decompressed, so only a
        // temporary decompressed copy is ever deleted.
        if (deleteDecompressed && !address.equals(original))
        {
            address.delete();
        }
    }
    
    /**
     * Any failure, including a null station or classifier, is treated as "not ixdalin94".
     */
    public static boolean usingMCycles(TrafficMonitoringStation station)
    {
        try
        {
            String compare = station.getVehicleClassifier();
            // Either classifier name matches, ignoring case.
            return compare.equalsIgnoreCase("ixdalin94") || compare.equalsIgnoreCase("austroads94X");
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The first fields map one-to-one onto the schema's vehicle fields; the axle fields then
     * repeat once per axle. With 5 vehicle fields and 2 axle fields, axle 1's first value is at 5
     * + 0 + 1 × 2 = 7. The axle loop runs to NumberOfAxles as set by the vehicle fields, and
     * absent or empty axle values are skipped.
     */
    public final TirtlRecord convert(final String line, final TirtlFileSchema schema) throws Exception
    {
        final TirtlRecord rec = new TirtlRecord();
        final String[] fields = parseFields(line, schema);
        for (int fieldId = 0; fieldId < schema.numberOfVehicleInfoFields(); fieldId++)
        {
            // A line with fewer fields than the schema throws here, which load counts as a bad
            // line.
            schema.index[fieldId].update(rec, fields[fieldId]);
        }
        int numberOfAxleInfoFields = schema.numberOfAxleInfoFields();
        if (numberOfAxleInfoFields > 0)
        {
            rec.setupExtraAxleInfo();
            for (int axleid = 0; axleid < rec.NumberOfAxles; axleid++)
            {
                for (int axlefieldId = 0; axlefieldId < numberOfAxleInfoFields; axlefieldId++)
                {
                    int schemaFieldId = schema.numberOfVehicleInfoFields() + axlefieldId;
                    int fieldId = schemaFieldId + axleid * numberOfAxleInfoFields;
                    if (fieldId < fields.length && fields[fieldId].length() > 0)
                    {
                        schema.index[schemaFieldId].updateAxle(rec, axleid, fields[fieldId]);
                    }
                }
            }
        }
        return rec;
    }

    /**
     * Returns the characters from fromIndex up to, but not including, endWith, or to the end of
     * the line; fromIndex must be inside the line or charAt throws.
     */
    private String parseNextItem(final String line, final int fromIndex, char endWith)
    {
        int i = fromIndex;
        final StringBuilder result = new StringBuilder();

        do
        {
            final char nextChar = line.charAt(i);
            if (nextChar == endWith)
            {
                return result.toString();
            }
            result.append(nextChar);
            i++;
        } while (i != line.length());
        return result.toString();
    }

    /**
     * Splits a line into flat fields: a quoted value keeps its commas, and a parenthesised group
     * is split into one field per comma-separated value. Tracing 1,"a,b",(3,4),5 gives 1, a,b, 3,
     * 4 and 5. StringTokenizer drops empty tokens, so (3,,4) yields only two fields, and an empty
     * line throws at charAt(0).
     */
    private String[] parseFields(final String line, final TirtlFileSchema schema)
    {
        final List<String> fields = new ArrayList<>();

        int index = 0;
        do
        {
            String nextItem = null;
            if (line.charAt(index) == '"')
            { //field within quotation marks, ignore commas
                index++;
                nextItem = parseNextItem(line, index, '\"');

                // Adds 2 to step over the closing quote and the delimiter after it.
                index += nextItem.length() + 2;
                fields.add(nextItem);

            } else if (line.charAt(index) == '(')
            { //axle fields
                index++;
                nextItem = parseNextItem(line, index, ')');

                final StringTokenizer st = new StringTokenizer(nextItem, Character.toString(','));
                while (st.hasMoreTokens())
                {
                    fields.add(st.nextToken());
                }
                
                // Adds 2 to step over the closing bracket and the delimiter after it.
                index += nextItem.length() + 2;
            } else
            { //regular field
                nextItem = parseNextItem(line, index, VEHICLE_PROPERTY_DELIMITER);

                // Adds 1 to step over the delimiter; after the last field the index passes the
                // line length and the loop ends.
                index += nextItem.length() + 1;
                fields.add(nextItem);
            }
        } while (index < line.length());

        final String[] result = new String[fields.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = fields.get(i).toString();
        }
        return result;
    }

    /**
     * Because the classifier is set to ixdalin94, usingMCycles returns true for stations built
     * here.
     */
    protected void addStationStandardProps(TrafficMonitoringStation result)
    {
        result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
        result.setCheckMass(false);
        result.setVehicleClassifier("ixdalin94");
        result.setMethodOfTrafficVolumeClassCounting(1, true);
    }

    /**
     * Client id comes from the parent folder name and description from the file name. The file is
     * read as-is, without decompression, and unconvertible lines are silently skipped. Reading
     * stops once the monitor holds more than 200 vehicles, and the speed limit is set only when
     * the estimate is positive.
     */
    @Override
    public TrafficMonitoringStation createStation(final File file) throws Exception
    {
        TrafficMonitoringStation result = new TrafficMonitoringStation(0);
        result.setClientID(file.getParentFile().getName());
        result.setDescription(file.getName());
        addStationStandardProps(result);

        SpeedMonitor mon = SpeedMonitor.createSimple();

        BufferedReader reader = new BufferedReader(new FileReader(file));
        try
        {
            final TirtlFileSchema schema = TirtlFileSchema.createFromFieldNames(reader.readLine(), HEADER_PROPERTY_DELIMITER);
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                try
                {
                    final TirtlRecord rec = convert(line, schema);
                    final Vehicle veh = rec.toVehicle();

                    mon.consume(veh);

                    try
                    {
                        // The lookup throws for a channel not seen yet, and the catch adds a
                        // position using the channel number for all three ids.
                        result.getPositionFromChannel(veh.getChannel());
                    } catch (Exception ex)
                    {
                        result.addPosition(veh.getChannel(), veh.getChannel(), veh.getChannel(), null, null);
                    }

                } catch (Exception e)
                {
                }
                if (mon.vehiclesInSample() > 200)
                {
                    break;
                }
            }
        } finally
        {
            reader.close();
            reader = null;
        }

        double avg = mon.estimateLimit(true);

        if (avg > 0.0)
        {
            result.setSpeedLimit(avg);
        }
        return result;
    }

    /**
     * Station id and date are parsed from the file name alone, without opening the file.
     */
    @Override
    public String getStationId(File file) throws Exception
    {
        return TirtlFilename.newInfo(file).stationID;
    }

    @Override
    public long getDate(File file) throws Exception
    {
        return TirtlFilename.newInfo(file).dateTime.getTimeInMillis();
    }

    @Override
    public SiteFromFileIdentifier getNativeFileIdentifier()
    {
        return new TirtlRealtimeFileIdentifier(this);
    }

}
