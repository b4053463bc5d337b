package com.caldelin.wim.tirtl;

import com.wellalin.traffic.codecs.tirtl.CustomVehicleRecordFormat;
import com.wellalin.traffic.codecs.tirtl.TirtlFileSchema;
import com.wellalin.traffic.codecs.tirtl.TirtlReader2;
import com.wellalin.traffic.codecs.tirtl.TirtlRecord;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads vehicle records and station info from TIRTL .tcf files.
 */
public class TCFDecoder extends TirtlReader2
{
    public TCFDecoder()
    {
        super();
        super.getInfo().key = "tirtltcf";
        super.getInfo().description = "TIRTL TCF";
        super.getInfo().setFormatAsBinary();
        super.getInfo().qcclassname_vbv = null;
        super.getInfo().vendorCodeClassname = null;
    }

    /**
     * Load the vehicle records from the (possibly compressed) file.
     * 
     * @param original file to read
     * @param tirtlVehs receives the vehicle records
     * @param out_countInlanes100 receives the number of vehicles per channel
     * @param deleteDecompressed whether to delete the decompressed temporary file afterwards
     * @throws Exception
     */
    public void load(File original, List<TirtlRecord> tirtlVehs, int[] out_countInlanes100, boolean deleteDecompressed)
            throws Exception
    {

        // .tzf files are decompressed from bz2 into a temporary file; any other file is read as
        // is.
        File address = checkDecompress(original, new String[] { "tzf" }, "bz2");

        SystemTCFReader tcf = new SystemTCFReader();
        String fmtStr = tcf.readVehicleFormat(address);
        TirtlFileSchema schema = CustomVehicleRecordFormat.createFromFormatStrings(fmtStr);
        ArrayList<String> vehs = new ArrayList<String>();
        tcf.readVehicles(address, vehs);
        for (String _vehRec : vehs)
        {
            TirtlRecord rec = convert(_vehRec, schema);
            // out_countInlanes100 is indexed directly by channel, so it must be large enough for
            // the highest channel plus 10.
            int channelID = rec.Lane_ShouldBeChannel;
            if (rec.SpeedKph < 0 && options.CONVERT_NEGSPEED_TO_CHANNEL)
            {
                // For example, channel 2 with a negative speed is counted under 12.
                channelID += 10; // negative speed is counted as a separate channel
            }
            out_countInlanes100[channelID]++;
            tirtlVehs.add(rec);
        }

        if (deleteDecompressed && !address.equals(original))
        {
            address.delete();
        }

        // Handle files whose timestamps are relative to the previous record
        fixStupidTimeStamps(tirtlVehs);
    }

    /**
     * If the second record has a small timestamp, treat all timestamps after the first as
     * increments and convert them to absolute times.
     * 
     * @param tirtlVehs
     * @return true if the timestamps were converted
     */
    private boolean fixStupidTimeStamps(List<TirtlRecord> tirtlVehs)
    {
        if (tirtlVehs.size() > 1)
        {
            // A second timestamp under 100000 is taken to mean all timestamps after the first are
            // deltas. For example, 5000000, 20, 30 becomes 5000000, 5000020, 5000050. The first
            // record is always absolute.
            if (tirtlVehs.get(1).Time < 100000)
            {
                long currentTime = tirtlVehs.get(0).Time;
                for (int i = 1; i < tirtlVehs.size(); i++)
                {
                    currentTime += tirtlVehs.get(i).Time;
                    tirtlVehs.get(i).Time = currentTime;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This will use the info in the site file to create a standard station object with its own
     * metadata, then add the standard properties via addStationStandardProps.
     */
    public TrafficMonitoringStation createStation(File file) throws Exception
    {
        SystemTCFReader tcf = new SystemTCFReader();
        TrafficMonitoringStation result = tcf.readStation(file);
        super.addStationStandardProps(result);
        return result;
    }

    /**
     * Not supported by this reader.
     * 
     * @return null
     */
    public String getStationId(File file) throws Exception
    {
        return null;
    }

    /**
     * Not supported by this reader.
     * 
     * @return 0
     */
    public long getDate(File file) throws Exception
    {
        return 0;
    }

    /**
     * Return null, we don't have a file identification mechanism (ie. file header or whole)
     * 
     * @return null, meaning don't include this in automatic file analysis
     */
    public SiteFromFileIdentifier getNativeFileIdentifier()
    {
        return null;
    }



}
