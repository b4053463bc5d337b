/*
 * Maps each dataset channel, each compass direction with a lane, and each bare lane to the
 * location ID of a monitored position of a traffic station. All three tables start filled with
 * CHANNEL_NOT_IN_USE; one of the setupLocIds_ methods then fills them from a
 * TrafficMonitoringStation, using the datasets and direction info of the header given to the
 * constructor, and the getLocID overloads read them back. The getters index the arrays directly,
 * so a dataset beyond 15 or a lane beyond 9 throws ArrayIndexOutOfBoundsException instead of
 * returning CHANNEL_NOT_IN_USE.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class MetrocountHeader_ChannelLocMap {
	public static final int CHANNEL_NOT_IN_USE = -1;
	
	/**
	 * location ID per dataset and channel (AB or BA)
	 */
	private int[][] _channelLocID;
	
	/**
	 * location ID per compass direction and lane
	 */
	public final int[][] _dirLaneLocID;

	
	public final int[] _laneLocID;
	
	private final int MAX_DATASETS = 16;
	private final MetrocountHeader header;
	
	public MetrocountHeader_ChannelLocMap(MetrocountHeader header) {
		// Setup writes column 1 for AB and column 2 for BA, and getLocID reads column ordinal()+1,
		// so column 0 stays CHANNEL_NOT_IN_USE; a header with more than MAX_DATASETS datasets
		// overflows the first index during setup.
		_channelLocID = new int[MAX_DATASETS][CHANNEL_DIR.values().length + 1];
		for (int ds=0; ds < _channelLocID.length; ds++) {
			for (int c=0; c < _channelLocID[0].length; c++) {
				_channelLocID[ds][c] = CHANNEL_NOT_IN_USE;
			}
		}
		
		// Ten lanes per direction, indexed 0 to 9; a position with lane 10 or more throws inside
		// the setup loop, where the exception is caught and that position is skipped.
		_dirLaneLocID = new int[MCCompass.values().length][10];
		for (int d=0; d < _dirLaneLocID.length; d++) {
			for (int l=0; l < _dirLaneLocID[0].length; l++) {
				_dirLaneLocID[d][l] = CHANNEL_NOT_IN_USE;
			}
		}
		
		_laneLocID = new int[10];
		for (int d=0; d < _laneLocID.length; d++) {
			_laneLocID[d] = CHANNEL_NOT_IN_USE;
		}


		this.header = header;
	}
	
	/**
	 * Returns CHANNEL_NOT_IN_USE for any channel the setup did not resolve.
	 */
	public int getLocID(CHANNEL_DIR ch, int dataSet) {
		return _channelLocID[dataSet][ch.ordinal()+1];
	}
	public int getLocID(MCCompass c, int lane) {
		return _dirLaneLocID[c.ordinal()][lane];
	}
	
	public int getLocID(int lane) {
		return _laneLocID[lane];
	}
	
	/**
	 * For each dataset, each channel the header uses is resolved from the dataset's compass
	 * direction: a positive lane picks that lane among the positions found for the direction,
	 * otherwise the direction must match exactly one position. Any failure stops the whole setup
	 * with an exception naming the compass and lane.
	 */
	public void setupLocIds_DirectionsOnly(TrafficMonitoringStation station) throws Exception {
		// set location refs for each dataset channel
		for (int ds=0; ds < header.numberOfDataSets(); ds++) {
			// Reset first so a channel the header no longer uses does not keep an ID from an
			// earlier call.
			_channelLocID[ds][1] = CHANNEL_NOT_IN_USE;
			_channelLocID[ds][2] = CHANNEL_NOT_IN_USE;
			
			Dataset dataSet = header.getDS(ds);
			if (header.directionInfo.usingChannel(CHANNEL_DIR.AB)) {
				// use dataSet.AB to find an approrpriate location
				LoggingPositionList locations = getPositionsFromDirection(dataSet.Direction.mcCompass.AB_Compass, station);
				
				LoggingPosition lpAB = null;
				// A lane of zero or less means the dataset names no lane.
				if (dataSet.Direction.lane > 0) {
					lpAB = locations.getPositionByLane(dataSet.Direction.lane);
					if (lpAB == null) {
						throwException("Direction and lane combination not found", dataSet.Direction.mcCompass.AB_Compass + ", " + dataSet.Direction.lane);				
					}
				} else {
					assertSingleLane(locations, dataSet.Direction.mcCompass.AB_Compass);
					lpAB = locations.getPosition(0);
				}
				_channelLocID[ds][1] = lpAB.getId();
			}
				
			if (header.directionInfo.usingChannel(CHANNEL_DIR.BA)) {
				// use dataSet.BA to find an approrpriate location
				LoggingPositionList locations = getPositionsFromDirection(dataSet.Direction.mcCompass.BA_Compass, station);
				LoggingPosition lpBA = null;
				if (dataSet.Direction.lane > 0) {
					lpBA = locations.getPositionByLane(dataSet.Direction.lane);
					if (lpBA == null) {
						throwException("Direction and lane combination not found", dataSet.Direction.mcCompass.BA_Compass + ", " + dataSet.Direction.lane);				
					}
				} else {
					assertSingleLane(locations, dataSet.Direction.mcCompass.BA_Compass);
					lpBA = locations.getPosition(0);
				}
				_channelLocID[ds][2] = lpBA.getId();
			}
		}
		
		// Filled from every monitored position regardless of datasets; two positions with the same
		// direction and lane leave the later one's ID.
		for (LoggingPosition lp : station.getMonitoredPositions()) {
			try {
				MCCompass c = MCCompass.getFromCompass(lp.getDirection(true) );
				_dirLaneLocID[c.ordinal()][lp.getLaneAsInt()] = lp.getId();
			} catch (Exception e) {
				// positions without a usable direction or lane are skipped
			}
		}
	}

	public void setupLocIds_LanesAreChannels(TrafficMonitoringStation station) throws Exception {
		for (LoggingPosition lp : station.getMonitoredPositions()) {
			try {
				_laneLocID[lp.getLaneAsInt()] = lp.getId();
			} catch (Exception e) {
				// positions without a usable lane are skipped
			}
		}
	}
	public void setupLocIds_LanesOnly(TrafficMonitoringStation station) throws Exception {
		for (LoggingPosition lp : station.getMonitoredPositions()) {
			try {
				_laneLocID[lp.getChannel()] = lp.getId();
			} catch (Exception e) {
				// positions without a usable channel are skipped
			}
		}
	}


	/**
	 * Tries the exact direction first, then each code from Compass.getNonMainCompassPoints in
	 * turn, returning the first non-empty list; when none match, the empty list from the last
	 * lookup is returned, so callers must check its size.
	 */
	protected LoggingPositionList getPositionsFromDirection(Compass compass,
			TrafficMonitoringStation station) {
		// first look for exact direction match
		LoggingPositionList locs = station.getMonitoredPositions();
		LoggingPositionList result = locs.getDirectionTo(compass);
		if (result.size() > 0)
			return result;
		// next look for direction on either side of 45 degrees
		int[] other45DegreeOptions = Compass.getNonMainCompassPoints(compass.code());
		for (int code : other45DegreeOptions) {
			result = locs.getDirectionTo(Compass.fromCode(code));
			if (result.size() > 0)
				return result;
		}
		// otherwise - return the last (empty) result
		return result;
	}	

	/**
	 * After this returns, the list holds exactly one position, so getPosition(0) has one to
	 * return.
	 */
	private void assertSingleLane(LoggingPositionList locations, Compass compass) throws Exception {
		if (locations.size() == 0)
			throwException("Station does not have any lanes with direction", compass.toString());
		if (locations.size() > 1)
			throwException("Station has more than one lane with direction. Cannot determine which one to use!", compass.toString());
	}
	
	/**
	 * Message is built as "message: param", e.g. "Direction and lane combination not found:
	 * <compass>, 2".
	 */
	private void throwException(String message, String param) throws Exception {
		throw new Exception(message + ": " + param);
	}
}
