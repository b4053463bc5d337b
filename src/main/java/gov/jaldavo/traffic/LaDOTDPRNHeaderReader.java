/*
 * Reads Peek PRN daily-file headers and turns them into station IDs, channel IDs and lane
 * metadata, driven by the enumerated 'T' decoder switch that addConfigurationSwitches registers.
 * Every override calls getType to read that switch and branch on the result. In the classification
 * case, direction and lane come only from the header's site ID. A site ID of 10 or more splits
 * into a tens part (direction) and a remainder (lane); a smaller site ID is the direction, with
 * lane 1. That pair is looked up in the station to find the channel and is also written as
 * per-lane direction and lane meta fields.
 */
package gov.jaldavo.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.MataDataLaneInfo;
import com.wellalin.traffic.filters.MetaDataFieldList;

import java.util.ArrayList;
import java.util.List;

public class LaDOTDPRNHeaderReader extends PeekHeaderReader {

	@Override
	protected void addConfigurationSwitches(List<DecoderConfigurationSwitch> result) {
		// Only these two values are offered for 'T', and axlevol is the default, matching the
		// default getType passes when it reads the switch.
		String[] options = new String[] {
				LaStationNamingConvention.PermVolClassWIM.axlevol.getId(),
				LaStationNamingConvention.PermVolClassWIM.classification.getId(),
		};
		DecoderConfigurationSwitch dataTypeSwitch = DecoderConfigurationSwitch.createAsEnumerated('T', options, LaStationNamingConvention.PermVolClassWIM.axlevol.getId());
		dataTypeSwitch.heading = "File data type";
		dataTypeSwitch.description = LaStationNamingConvention.PermVolClassWIM.axlevol.prnSwitchKey + " is volume. " + LaStationNamingConvention.PermVolClassWIM.classification.prnSwitchKey + " is classification";
		result.add(dataTypeSwitch);
	}

	@Override
	public String getStationId(TDPDailyDataFileHeader header) throws Exception {
		// The station ID is trimmed first, so padded text such as " 42" parses; non-numeric text
		// throws NumberFormatException out of this method before any type is checked.
		int num = Integer.parseInt(header.stationID.trim());
		switch (getType(getDecoderConfig())) {
			case perm: return LaStationNamingConvention.getPerm3StationID(num);
			case axlevol: return LaStationNamingConvention.getVolume6StationID(num);
			case classification: return LaStationNamingConvention.getClass6StationID(num);
		}
		// Reached only when the decoded type is none of the three cases above.
		return "000000";
	}
	
	@Override
	public int[] getChannelIds(TDPDailyDataFileHeader header, int headerChannelId, TrafficMonitoringStation station) throws Exception {
		
		// One slot per header lane; any slot not assigned below stays 0.
		int[] result = new int[header.getNumberOfLanes()];
		
		switch (getType(getDecoderConfig())) {
			case perm: {
						// Only -1 numbers the lanes 1..n (3 lanes give {1,2,3}); any other
						// headerChannelId breaks out and returns all zeros.
						if (headerChannelId == -1) {
							for (int i = 0; i < result.length; i++)
								result[i] = i + 1; // standard naming
							return result;
						}
						break;
					   }
				
			case axlevol: {
							if (headerChannelId == -1) {
								for (int i = 0; i < result.length; i++)
									result[i] = i + 1; // standard naming
								return result;
							}
							break;
						  }
				
			case classification: {
						// Only slot 0 is filled here. For example, site ID "23" gives direction 2
						// and lane 3, and the station's position for that pair supplies the
						// channel.
						int dir = getDirFromFile(header);
						int laneNum = getLaneNum(header, dir);
						LoggingPosition position = station.getPositionFromDirTo(dir, laneNum);
						result[0] = position.getChannel();
						break;
					 }
		}
		
		return result;
	}

	@Override
	protected String[] extraHeaderFieldHeaders() {
		// Four direction/lane pairs, in the order addExtraMetaDataFields writes the classification
		// fields starting at pos.
		return new String[] { "Dir 1","Ln 1","Dir 2","Ln 2","Dir 3","Ln 3","Dir 4","Ln 4" };
	}

	@Override
	protected void addExtraMetaDataFields(MetaDataFieldList result, TDPDailyDataFileHeader header, int pos) {
		ArrayList<MataDataLaneInfo> laneInfo = new ArrayList<MataDataLaneInfo>();
		switch (getType(getDecoderConfig())) {
			// Each type fills lane info from its own loop; channel IDs for perm and axlevol start
			// at 0 while the classification loop starts at 1.
			case perm: for (int idx = 0; idx < header.getNumberOfLanes(); idx++) {
							MataDataLaneInfo info = new MataDataLaneInfo();
							info.channelId = idx;
							laneInfo.add(info);
					   }
						break;
			case axlevol: for (int idx = 0; idx < header.getNumberOfLanes(); idx++) {
							MataDataLaneInfo info = new MataDataLaneInfo();
							info.channelId = idx;
							laneInfo.add(info);
					   }
						break;
			case classification:
				for (int idx = 0; idx < header.getNumberOfLanes(); idx++) {
				// Lane idx's direction goes to pos + 2*idx and its lane to the next column, so pos
				// 10 and idx 1 use columns 12 and 13; both values come from the header alone, so
				// every lane gets the same pair.
				result.setField(pos + idx * 2, getDirFromFile(header));
				result.setField(pos + idx * 2 + 1, getLaneNum(header, getDirFromFile(header)));
					
				MataDataLaneInfo info = new MataDataLaneInfo();
				info.toDir = getDirFromFile(header);
				info.laneId = getLaneNum(header, info.toDir);
				info.channelId = idx + 1;
				laneInfo.add(info);
			}
			break;
			
		}
		
		// Set for every type; for a type matching no case the list stays empty.
		result.setLaneInfo(laneInfo);
	}

	private int getDirFromFile(TDPDailyDataFileHeader header) { 
		// a value of 10 or more means dir is the tens digit
		int siteId = getSiteId(header);
		// For example, site 23 gives direction 2, and site 7 gives direction 7.
		return (isTwoLaneRoad(header))? siteId / 10 : siteId;
	}

	private int getLaneNum(TDPDailyDataFileHeader header, int dir) {
		int siteId = getSiteId(header);
		// The lane is what remains after removing the direction's tens: 23 - 2*10 = 3, and 123
		// gives 123 - 12*10 = 3; single-digit sites are lane 1.
		return (isTwoLaneRoad(header))? siteId - dir * 10 : 1;
	}

	private int getSiteId(TDPDailyDataFileHeader header) {
		return Integer.parseInt(header.siteID); // this fails if it is not well-formed
	}
	

	private boolean isTwoLaneRoad(TDPDailyDataFileHeader header) {
		return getSiteId(header) >= 10;
	}

	private LaStationNamingConvention.PermVolClassWIM getType(DecoderConfigurationData config) {
		// The first character of the switch value selects the type through decodeFromPRNSwitch.
		String switchValue = config.getEnumeratedSwitch('T', LaStationNamingConvention.PermVolClassWIM.axlevol.getId());
		return LaStationNamingConvention.PermVolClassWIM.decodeFromPRNSwitch(switchValue.charAt(0));
	}
}
