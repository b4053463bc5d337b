/*
 * Reads station IDs from UBF binary headers for New Hampshire. It supplies no channel ids and no
 * custom metadata.
 */
package gov.selvator.traffic;

import com.caldelin.wim.ird.IRDTCCBinaryReader;
import com.caldelin.wim.ird.ubf.TCCStationHeader;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class NHUBFHeaderReader implements IRDTCCBinaryReader.UBFHeaderReader
{
    public String getStationId(TCCStationHeader header) throws Exception
    {
        // The ID is taken directly from the nested header's stationId field.
        return header.header.stationId;
    }

    public int[] getChannelIds(TCCStationHeader header, int headerChannelId, TrafficMonitoringStation station) throws Exception
    {
        // Null is returned for every header and channel.
        return null;
    }

    public String[] getCustomMetaDataFieldHeaders()
    {
        return null;
    }

    public Object[] getCustomMetaDataFields(TCCStationHeader stationSetup)
    {
        return null;
    }
}
