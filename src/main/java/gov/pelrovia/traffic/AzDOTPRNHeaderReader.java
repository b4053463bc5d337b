package gov.pelrovia.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class AzDOTPRNHeaderReader extends PeekHeaderReader
{
	public AzDOTPRNHeaderReader()
	{
		super();
	}

	@Override
	public String getStationId(TDPDailyDataFileHeader h) throws Exception 
	{
		// the station id is the section id, the first 6 characters of the site id
		AzStationNamingConvention snc = newNaming( h.siteID );
		return snc.getSectionId();
	}
	
	private AzStationNamingConvention newNaming( String siteId ) throws Exception
	{
		AzStationNamingConvention snc = new AzStationNamingConvention();
		snc.decode(siteId,null);
		return snc;
	}

	@Override
	public int[] getChannelIds(TDPDailyDataFileHeader hdr, int traffic_channel,
			TrafficMonitoringStation result) throws Exception 
	{
		// Channels are numbered from 1 up to the lane count; three lanes gives {1,2,3}.
		int[] channels = new int[hdr.getNumberOfLanes()];
		
		// channels = -1 means all channels. In this case we will 
		// just count the number of lanes
		if(traffic_channel==-1)
		{
			for(int i=0;i<channels.length;i++)
				channels[i]=i+1;
			return channels;
		}
		// When one particular channel is asked for, the result is null and no channels are
		// resolved.
		return null;
	}
}
