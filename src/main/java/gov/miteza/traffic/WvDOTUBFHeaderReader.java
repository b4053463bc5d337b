/*
 * Reads station details from binary UBF headers by joining the station ID with the last five
 * characters of the site ID and parsing that string with the UBF converter. From the parsed result
 * it produces the station ID, the channel directions from a lane spec, and four metadata fields.
 * Each public method parses the header again, and no state is kept between calls.
 */
package gov.miteza.traffic;

import com.caldelin.wim.ird.IRDTCCBinaryReader;
import com.caldelin.wim.ird.ubf.TCCBinaryHeader;
import com.caldelin.wim.ird.ubf.TCCStationHeader;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class WvDOTUBFHeaderReader implements IRDTCCBinaryReader.UBFHeaderReader {	
		
	@Override
	public String getStationId(TCCStationHeader stationSetup) throws Exception {
		String stationID = getStationID(stationSetup.header);
		StationIdConverter converter = StationIdConverter.parse(StationIdConverter.StationIdConverterFormatVersion.UBF, stationID);
		// The region index passed here is always 0.
		return converter.getStationId(0);		
	}
	
	private String getStationID(TCCBinaryHeader header)
	{
		// The two parts are joined with no separator, while the metadata field at the end of
		// getCustomMetaDataFields puts a space between them.
		return header.stationId + header.last5CharactersOfSiteID;
	}

	@Override
	public int[] getChannelIds(TCCStationHeader stationSetup,
			int headerChannelId, TrafficMonitoringStation station) throws Exception {
		String stationID = getStationID(stationSetup.header);
		StationIdConverter converter = StationIdConverter.parse(StationIdConverter.StationIdConverterFormatVersion.UBF,stationID);							
		ApolloLaneSpec laneSpec = newLaneSpec(converter);
		return laneSpec.channelDirections;
	}

	@Override
	public String[] getCustomMetaDataFieldHeaders() {
		return new String[]{"Ln","Dir","Full Station ID","F Grp"};
	}

	@Override
	public Object[] getCustomMetaDataFields(TCCStationHeader stationSetup) {
		
		String stationID = getStationID(stationSetup.header);
		StationIdConverter converter = StationIdConverter.parse(StationIdConverter.StationIdConverterFormatVersion.UBF,stationID);							
		ApolloLaneSpec laneSpec = newLaneSpec(converter);
		
		String dirInfo = null;
		// A bidirectional spec gives its first direction followed by the opposite one, and a
		// one-way spec gives the first direction alone. In both cases dirInfo stays null if there
		// is no first direction.
		if (laneSpec.isBiDirectional())
		{
			Compass c = laneSpec.toFirstDir();
			if (c!=null)
				dirInfo = c.toString() + c.getOppositeDirectionCompass().toString();
		}
		else
		{
			Compass c = laneSpec.toFirstDir();
			if (c!=null)
				dirInfo = c.toString();
		}
				
		// The order of these values matches the headers in getCustomMetaDataFieldHeaders: Ln, Dir,
		// Full Station ID and F Grp.
		return new Object[]{laneSpec.getCountDirs(), dirInfo, stationSetup.header.stationId + " " + stationSetup.header.last5CharactersOfSiteID, converter.getGroupId() }; 
	}

	
	private ApolloLaneSpec newLaneSpec(StationIdConverter converter)
	{
		ApolloLaneSpec laneSpec = new ApolloLaneSpec();
		// The direction parsed from the station ID is the only value taken from the converter; the
		// other two arguments are fixed.
		laneSpec.set('1',converter.getDir(),'0');
		return laneSpec;
	}

}
