/*
 * Maps a daily data file header to its station id and to one channel number for each lane the
 * header reports, choosing the first channel from the station's logging position count and the
 * header's site id.
 */
package gov.fenriria.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class FenriRiaPeekHeaderReader extends PeekHeaderReader {   
    @Override
    public String getStationId(TDPDailyDataFileHeader header) throws Exception {
        return header.stationID;
    }
    
    @Override
    public int [] getChannelIds(TDPDailyDataFileHeader header, int headerChannelId, TrafficMonitoringStation station) throws Exception {
        int [] result = new int[header.getNumberOfLanes()];
        
        
        
        if (station.getLoggingPositions().size() == header.getNumberOfLanes() ) {
            // all lanes found in the header, then I expect them to start at channel 1 and be contiguous
            for (int idx=0; idx<result.length; idx++)
                result[idx] = 1 + idx;
            
        } else {
            // Reads the fourth character, so siteID must be at least four characters long. A '0'
            // there numbers from 1; otherwise the lanes take the last positions, e.g. 4 logging
            // positions and 2 header lanes give channels 3 and 4.
            if (header.siteID.charAt(3) == '0')
                for (int idx=0; idx<result.length; idx++)
                    result[idx] = 1 + idx;             
            else
                for (int idx=0; idx<result.length; idx++) 
                    result[idx] = station.getLoggingPositions().size()-header.getNumberOfLanes() + idx + 1;
            
        }
        
       
        return result;
    }



    
}
