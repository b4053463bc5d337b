/*
 * Reads station headers, taking the station id from fixed character positions of the header ids
 * and coordinates from demangling the header description. Channel ids come from a lane digit in
 * the identification number. That digit selects a LaneCharInfo constant, which filters the
 * station's monitored positions by direction code and returns them through toChannelIDArray to the
 * inherited getChannelIdArray.
 */
package gov.lorderio.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.SiteDemangler_DeMangleLatLon;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class MsDOTPRNHeaderReader extends PeekHeaderReader {

    @Override
    public int[] getChannelIds(TDPDailyDataFileHeader header, int headerChannelId, 
    		TrafficMonitoringStation dbSite) throws Exception {
    	// the eighth character of the identification number selects the lane grouping
    	char laneChar = header.identificationNumber().charAt(7);
    	// Digit 0 maps to all positions, 1 to NE and 2 to SW. Any other character yields null and
    	// is reported through throwException before the site is consulted.
    	LaneCharInfo laneId = LaneCharInfo.fromLaneChar(laneChar);
        if (laneId == null) {
            super.throwException(header, "Lane Id not available", laneChar);
        }
        // Without a station record, channels come from the header channel id alone via
        // getDefaultChannelIds.
        if (dbSite==null) {
        	return getDefaultChannelIds(header, headerChannelId);
        }
        LoggingPositionList monitoredPositions = dbSite.getMonitoredPositions();
        return laneId.get(this, monitoredPositions);
    }
    
    @Override
    public String getStationId(TDPDailyDataFileHeader header) {
		String stationId = "";
		try {
			// Takes characters 1 to 6 of siteID; a null or too-short value throws, leaving
			// stationId empty.
			stationId = header.siteID.substring(1, 7);
		} catch (Exception ex) {
		}
		// Under five characters, for example "" after an exception, characters 1 to 6 of stationID
		// are used instead.
		if(stationId.length() < 5) {
			stationId = header.stationID.substring(1, 7);
		}
		return stationId;
    }
    
    private final SiteDemangler_DeMangleLatLon stationDemangler = new SiteDemangler_DeMangleLatLon();
    
    @Override
    public double[] getLatLng(TDPDailyDataFileHeader header)  throws Exception {
    	return stationDemangler.demangleLatLon(header.description);
    }
    
    private int[] toChannelIDArray(LoggingPositionList monitoredPositions) {
    	return getChannelIdArray(monitoredPositions);
    }
    
    /************** Supporting Enumerations ***************/
    
	enum LaneCharInfo {
		bidirectional {
			@Override
			public int[] get(MsDOTPRNHeaderReader parent, LoggingPositionList monitoredPositions) {
				return parent.toChannelIDArray(monitoredPositions);
			}
		}, 
		NE {
			@Override
			public int[] get(MsDOTPRNHeaderReader parent, LoggingPositionList monitoredPositions) {
				LoggingPositionList resultList = new LoggingPositionList();
				for (LoggingPosition lp:monitoredPositions) {
					// Direction codes are parsed as integers; codes 1 to 4 are kept here, 5 to 8
					// in SW, and any others in neither.
					int dirTo = Integer.parseInt(lp.getDirectionTo(false));
					if (dirTo>=1 && dirTo <=4) {
						resultList._addPosition(lp);
					}
				}
				return parent.toChannelIDArray(resultList);
			}
		}, 
		SW {
			@Override
			public int[] get(MsDOTPRNHeaderReader parent, LoggingPositionList monitoredPositions) {
				LoggingPositionList resultList = new LoggingPositionList();
				for (LoggingPosition lp:monitoredPositions) {
					int dirTo = Integer.parseInt(lp.getDirectionTo(false));
					if (dirTo>=5 && dirTo <=8) {
						resultList._addPosition(lp);
					}
				}
				return parent.toChannelIDArray(resultList);
			}
		} ;
		public abstract int[] get(MsDOTPRNHeaderReader parent, LoggingPositionList monitoredPositions);
		
		static LaneCharInfo fromLaneChar (char laneChar) {
			// Character.digit returns -1 for a non-digit, so 'A' falls through to null, while '1'
			// gives NE.
			int laneID = Character.digit(laneChar, 10);
			if (laneID==0) {
				return bidirectional;
			} else if (laneID==1) {
				return NE;
			} else if (laneID==2) {
				return SW;
			} else {
				return null;
			}
		}
	}; 

}
