/*
 * Turns a daily data file header into a station id and per-lane channel ids, with the station id
 * format chosen by the value of decoder switch T.
 */
package gov.zalnotix.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.text.DecimalFormat;

public class ZALNOTIXPeekHeaderReader
    extends PeekHeaderReader
{
    public String getStationId(TDPDailyDataFileHeader header) throws Exception {
        DecimalFormat df3 = new DecimalFormat("000");
        DecimalFormat df4 = new DecimalFormat("0000");

        String key = getDecoderConfig().getEnumeratedSwitch('T', "s");
        if (key.equals("s")) {
            StringBuilder sb = new StringBuilder();
            int stationNum = Integer.parseInt(header.stationID);
            int countyNum  = Integer.parseInt(header.siteID.substring(0, header.siteID.length() - 1));
            // The county number is the site id minus its final character. For site 27A and station
            // 12, 27 * 2 - 1 = 53 formats as 053 and the station as 0012, giving 0530012.
            int fipsCode   = countyNum * 2 - 1;
            sb.append(df3.format(fipsCode));
            sb.append(df4.format(stationNum));
            return sb.toString();
        }
        else if (key.equals("p")) {
            // use the last six characters of the station id
            return header.stationID.substring(header.stationID.length() - 6);
        }
        // Any other switch value returns the header's station id unchanged.
        return header.stationID;
    }

    public int[] getChannelIds(TDPDailyDataFileHeader header, int headerChannelId, TrafficMonitoringStation station) 
        throws Exception 
    {
        int[] result = new int[header.getNumberOfLanes()];
        // Only -1 fills the lanes with 1 to n; any other value returns an array of zeros sized to
        // the lane count.
        if (headerChannelId == -1) {
            for (int i=0;i<result.length; i++) {
                result[i] = i+1;
            }
        }
        return result;
    }
}
