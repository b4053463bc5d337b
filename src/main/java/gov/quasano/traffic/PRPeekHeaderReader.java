/*
 * Reads Peek file headers using the header's station id with surrounding spaces trimmed, and
 * always the default channel ids, without consulting the site passed in.
 */
package gov.quasano.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.TrafficMonitoringStation;

@SuppressWarnings("deprecation")
public class PRPeekHeaderReader extends PeekHeaderReader {

	@Override
	public String getStationId(TDPDailyDataFileHeader header) throws Exception {
		String result=header.stationID.trim();
		return result;
	}
	
	@Override
	public int[] getChannelIds(TDPDailyDataFileHeader	header, int chan, TrafficMonitoringStation site) throws Exception {
        return getDefaultChannelIds(header,chan);
	}


}
