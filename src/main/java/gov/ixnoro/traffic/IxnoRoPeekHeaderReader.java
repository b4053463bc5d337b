/*
 * Derives station and lane channel ids from a Peek daily data file header.
 */
package gov.ixnoro.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class IxnoRoPeekHeaderReader extends PeekHeaderReader {
    public IxnoRoPeekHeaderReader() {
    }

    public String getStationId(TDPDailyDataFileHeader header) throws Exception {
        try {
            // Parses characters 3 to 5 of the station id, dropping leading zeros, e.g. "XYZ042"
            // gives "42"; non-numeric characters there return the raw id.
            return Integer.toString(Integer.parseInt(header.stationID.substring(3, 6)));
        }
        catch (NumberFormatException nfe) {
            return header.stationID;
        }
    }

    public int [] getChannelIds(TDPDailyDataFileHeader header, int headerChannelId, TrafficMonitoringStation station) throws Exception {
        // Channels are numbered 1 to the lane count, ignoring the header channel id and station.
        int[] result = new int[header.getNumberOfLanes()];
        for (int idx = 0; idx < result.length; idx++)
            result[idx] = idx+1;

        return result;
    }
}
