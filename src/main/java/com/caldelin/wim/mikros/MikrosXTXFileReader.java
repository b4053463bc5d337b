/*
 * Decodes Mikros XTX text files into vehicle records and per-lane tallies. doProduce interprets
 * each line against the current header. A header line makes it read the whole header block, and
 * the lane count from that block sizes one tally accumulator per lane. Vehicle records are
 * collected, optionally dropping those without a positive first spacing. Summary records are
 * merged per lane into tallies that are emitted when an end-of-hour record arrives, optionally
 * along with sub-period tallies. forward then assigns location IDs by channel or by lane and sends
 * tallies first, then vehicles. The switches T15, AS0 and LIC are applied through configSet.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a mikros XTX file and maps to the normalized model
 * 
 *
 */
public class MikrosXTXFileReader extends TrafficFileDecoder {

    /**
     * These initial values serve as the switch defaults shown in the constructor and as fallbacks
     * in configSet.
     */
    private boolean STORE_15_MIN_TALLIES = false;
    private boolean STORE_0_AXLE_SPACE = true;
    private boolean ASSUME_LANE_IS_CHANNEL = true;
    public static final String KEY_MIKROSXTX = "mikros_xtx";
    
    public MikrosXTXFileReader()
    {
        super();
        getInfo().dataTypes.setWIMStandardProperties(true);
        getInfo().key = KEY_MIKROSXTX;
        getInfo().description = "Mikros XTX";
        getInfo().setVendor(EquipmentVendor.Mikros);
        getInfo().device = "Telcom V6+";
        getInfo().setFormatAsText(true);
        getInfo().vendorCodeClassname = MikrosXTXValidityCode.class.getName();
        getInfo().setChannel(1,16);

        DecoderConfigurationSwitch tly15Min = DecoderConfigurationSwitch.createAsBoolean("T15", STORE_15_MIN_TALLIES);
        tly15Min.heading = "Store sub-hourly summary records";
        tly15Min.description = "If set, this will store tallies at the intervals defined by the logger";
        getInfo().addDecoderSwitch(tly15Min);

        DecoderConfigurationSwitch includeNoSpace = DecoderConfigurationSwitch.createAsBoolean("AS0", STORE_0_AXLE_SPACE);
        includeNoSpace.heading = "Vehicles with axle spacings of 0";
        includeNoSpace.description = "If set to false, this will exclude vehicles with axle spacings of 0";
        getInfo().addDecoderSwitch(includeNoSpace);
        
        DecoderConfigurationSwitch assumeLaneIsChannel = DecoderConfigurationSwitch.createAsBoolean("LIC", ASSUME_LANE_IS_CHANNEL);
        assumeLaneIsChannel.heading = "Assume the XTX 'logical lane' matches a unique lane value in the station record";
        assumeLaneIsChannel.description = "If set to true the logical lane will match the channel ID. If set to false, the logical lane will match a location's lane";
        getInfo().addDecoderSwitch(assumeLaneIsChannel);
    }
    
    @Override
    public void doProduce(String address) throws Exception 
    {
        // Loads the whole file first, allowing up to 20 line errors, and forwards only after
        // loading succeeds.
        MikrosXTXData data = doLoad(new File(address),20);
        forward(data);
    }

    /**
     * The LOC_ID values must be set before goForwardVehicleRecordBuilder runs, because vehicles
     * are bound by LocID. The same lane number goes through getLocIdFromChannel or
     * getLocIdFromLane depending on LIC.
     */
    protected final void forward(MikrosXTXData data) throws Exception
    {
        if (this.ASSUME_LANE_IS_CHANNEL)
        {
            for (WimnetTally tally : data.tallies)
                tally.setLocId(getLocIdFromChannel(tally.getLane()));
            for (MikrosXTXVehicleRecord xrec: data.vehicles)
                xrec.LOC_ID = getLocIdFromChannel(xrec.laneLogical);
        }
        else
        {
            for (WimnetTally tally : data.tallies)
                tally.setLocId(getLocIdFromLane(tally.getLane()));
            for (MikrosXTXVehicleRecord xrec: data.vehicles)
                xrec.LOC_ID = getLocIdFromLane(xrec.laneLogical);
        }
        for (WimnetTally tally: data.tallies)
            this.forward(tally);        
        super.goForwardVehicleRecordBuilder(data.vehicles, LocationBindingMethod.LocID);
    }
    
    /**
     * Uses a new reader on which configSet is never called, so T15 stays false and LIC stays true;
     * only AS0 comes from the argument.
     */
    public static MikrosXTXData load(File f, boolean storeVehiclesWithZeroLengthAxles) throws Exception
    {
        MikrosXTXFileReader reader = new MikrosXTXFileReader();
        reader.STORE_0_AXLE_SPACE = storeVehiclesWithZeroLengthAxles;
        return reader.doLoad(f, 20);
    }
    
    public MikrosXTXData doLoad(File f, int MAX_ERRORS) throws Exception
    {
        // The reader is closed even when the error limit rethrows.
        LineNumberReader reader = new LineNumberReader(new FileReader(f));
        try
        {
            return doProduce(reader,MAX_ERRORS);
        }
        finally
        {
            reader.close();
        }
    }
    
    
    @Override
    protected void configSet(DecoderConfigurationData value) throws Exception {
        // Each switch keeps its current field value when the configuration does not set it.
        this.STORE_15_MIN_TALLIES = value.getSimpleBooleanSwitch("T15", STORE_15_MIN_TALLIES);   
        this.STORE_0_AXLE_SPACE = value.getSimpleBooleanSwitch("AS0", STORE_0_AXLE_SPACE);
        this.ASSUME_LANE_IS_CHANNEL = value.getSimpleBooleanSwitch("LIC", ASSUME_LANE_IS_CHANNEL);   
    }

    /**
     * Stays null in header until a header line is read. getFirstTime returns 0 and hasTemperature
     * returns false when there are no vehicles; otherwise both use the first vehicle.
     */
    public class MikrosXTXData 
    {
        public MikrosXTXHeader header = null;
        public final ArrayList<Exception> errors = new ArrayList<Exception>();
        public final ArrayList<MikrosXTXVehicleRecord> vehicles = new ArrayList<MikrosXTXVehicleRecord>();
        public final ArrayList<MikrosXTXSummaryRecord> summaries = new ArrayList<MikrosXTXSummaryRecord>();
        public final ArrayList<WimnetTally> tallies = new ArrayList<WimnetTally>();
    
        public long getFirstTime()
        {
            if (vehicles.size() > 0)
                return vehicles.get(0).getTime();
            return 0;
        }
        
        public boolean hasTemperature()
        {
            if (vehicles.size()== 0) return false;
            return vehicles.get(0).hasTemperature;
        }
        
        public String getClientID()
        {
            String result = header.getStationID();
            return (result != null)? result: "unknown";
        }
    }
    
    /**
     * A line that fails is added to errors and skipped. When the error count reaches MAX_ERRORS,
     * for example on the 20th failing line, the exception is rethrown and the partial result is
     * discarded.
     */
    protected final MikrosXTXData doProduce(LineNumberReader reader, int MAX_ERRORS) throws Exception
    {
        MikrosXTXData result = new MikrosXTXData();
        MikrosXTXRecord rec;
        
        WimnetTally[] currTally = null;
        for (String next = reader.readLine(); next != null;next = reader.readLine())
        {
            try 
            {
                rec = MikrosXTXRecord.interpret(next, result.header);
                if (rec instanceof MikrosXTXHeader)
                {
                    result.header = (MikrosXTXHeader)rec;
                    // readAll consumes lines up to and including the H9 line and returns the next
                    // line. That line is interpreted here so it is not lost, and the checks below
                    // handle it.
                    next = result.header.readAll(reader);
                    if (next != null)
                        rec = MikrosXTXRecord.interpret(next, result.header);
                    // A summary that arrives before any header finds currTally still null, so the
                    // resulting exception is counted as a line error.
                    currTally = new WimnetTally[result.header.getLogicalLanes()];
                }
                // the record following the header block is handled below as well
                if (rec instanceof MikrosXTXVehicleRecord)
                {
                    MikrosXTXVehicleRecord xrec = (MikrosXTXVehicleRecord)rec;
                    // With AS0 off, a vehicle is kept only if it has more than one axle and a
                    // positive first spacing.
                    if ((STORE_0_AXLE_SPACE) || ((xrec.getAxles() > 1) && (xrec.axleSpacing[0] > 0)))
                        result.vehicles.add(xrec);
                }
                else if (rec instanceof MikrosXTXSummaryRecord)
                {
                    MikrosXTXSummaryRecord summary = (MikrosXTXSummaryRecord)rec;
                    result.summaries.add(summary);
                    WimnetTally tally = toTally(summary, STORE_15_MIN_TALLIES);
                    // Summary lanes are 1-based, so lane 1 uses slot 0. A lane above the header's
                    // lane count throws and is counted as an error.
                    if (currTally[summary.lane-1] == null)
                        currTally[summary.lane-1] = tally;
                    else
                        currTally[summary.lane-1].add(tally);
                    
                    if (STORE_15_MIN_TALLIES)
                    {
                        // The slot is zero-based, so subperiod 3 writes slot 2 of the 4-entry
                        // array that toTally created because T15 is set.
                        currTally[summary.lane-1].setSubPeriodVolume(summary.getSubperiod() - 1,tally.getVehCount());
                        WimnetTally tally15 = toTally(summary,true);
                        tally15.setSubperiod(summary.getSubperiod(),summary.durationMins);
                        result.tallies.add(tally15);
                    }
                    
                    // Only an end-of-hour record emits and clears a lane's running tally, so a
                    // lane whose last hour has none produces no hourly tally.
                    if (summary.isEndHourRecord())
                    {
                        result.tallies.add(currTally[summary.lane-1]);
                        currTally[summary.lane-1] = null;
                    }
                    
                }
            }
            catch (Exception ex)
            {
                result.errors.add(ex);
                if (result.errors.size() == MAX_ERRORS)
                    throw ex;
            }
        }
        return result;
    }
    
    private WimnetTally toTally(MikrosXTXSummaryRecord record, boolean store15Mins) throws Exception
    {
        WimnetTally tally = new WimnetTally();
        tally.setLane(record.lane);
        tally.setVehClassCounts(record.getVehicleClasses(true),1);
        if (store15Mins)
            tally.setSubPeriodVolumeSummaries(new int[4]);
        
        tally.setTime(record.getStartTimeMSecs());
        tally.setVehCount(record.numberOfVehicles());        
        
        return tally;
    }

    /**
     * Stores header lines keyed by DLI, keeping every line for a repeated DLI in file order.
     */
    public static class MikrosXTXHeader extends MikrosXTXRecord
    {
        private final HashMap<String, String[]> header = new HashMap<String, String[]>();

        public String readAll(LineNumberReader reader) throws Exception
        {
            return readHeaderLines(reader);
        }
        
        @Override
        public void doInterpret(String record, String recType, FORMATS formats) {
            // Replaces any lines already stored for recType with this single line.
            String[] records = new String[]{record};
            this.header.put(recType, records);
        }
        
        public String getStationID()
        {
            String[] recs = this.getRecords(pad("H1"));
            // Returns everything from character 3 of the first H1 line, or null when there is no
            // H1 line.
            return (recs != null)? recs[0].substring(3):null;
        }
        
        public int getLogicalLanes()
        {
            // The lane count is characters 3-4 of the first L0 line, so "04" there gives 4.
            return Integer.parseInt(getRecords(pad("L0"))[0].substring(3, 5));
        }
        
        public boolean hasWeights()
        {
            return true;
        }
        
        public int numberOfClasses()
        {
            // The class count is characters 12-13 of the first "90" line, and the speed count
            // below is characters 11-12 of the first "91" line.
            return Integer.parseInt(getRecords(MikrosXTXRecord.pad("90"))[0].substring(12, 14));
        }

        public int numberOfSpeeds()
        {
            return Integer.parseInt(getRecords(MikrosXTXRecord.pad("91"))[0].substring(11, 13));
        }   
        
        public int getMinimumDuration(String DLI)
        {
            String rec = getRecords(MikrosXTXRecord.pad(DLI))[0];
            return Integer.parseInt(rec.substring(3, 5));
        }
        
        private String readHeaderLines(LineNumberReader reader) throws Exception
        {
            String line = reader.readLine();

            String DLI = "";
            // The check uses the previous line's DLI, so the H9 line itself is stored before the
            // loop stops.
            while ((line != null) && (! DLI.startsWith("H9")))
            {
                DLI = MikrosXTXRecord.getDLI(line);
                String[] records = header.get(DLI);
                if (records == null)
                    records = new String[1];
                else
                {
                    // The array grows by one for each repeated DLI, and the new line is placed
                    // last.
                    String[] temp = records;
                    records = new String[records.length+1];
                    System.arraycopy(temp, 0, records, 0, temp.length);
                }
                records[records.length-1] = line;
                header.put(DLI, records);
                line = reader.readLine();
            }
            return line;
        }
        
        private String[] getRecords(String DLI)
        {
            return this.header.get(DLI);
        }
    }
}
