/*
 * Reads NPS station and lane channel ids from Peek daily file headers.
 */
package gov.fendabex.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class NPSPeekHeaderReader extends PeekHeaderReader {

    @Override public String getStationId(TDPDailyDataFileHeader header) throws Exception {
        try {
            // Parsing drops leading zeros, so "0042" becomes "42"; a non-numeric id such as "A12"
            // comes back unchanged.
            return Integer.toString(Integer.parseInt(header.stationID));
        }
        catch (NumberFormatException nfe) {
            return header.stationID;
        }
    }

    @Override public int[] getChannelIds(TDPDailyDataFileHeader header, int headerChannelId, TrafficMonitoringStation station) throws Exception {
        int[] result = new int[header.getNumberOfLanes()];
        // Lanes are numbered from 1, so three lanes give {1, 2, 3}.
        for (int idx = 0; idx < result.length; idx++) {
            result[idx] = idx + 1;
        }
        return result;
    }
    
}
