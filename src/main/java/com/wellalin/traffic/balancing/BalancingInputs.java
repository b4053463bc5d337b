package com.wellalin.traffic.balancing;

import java.util.HashMap;
import java.util.Map;

/**
 * The data a balancing rule computes from: for one interval starting at {@link #dateTime}, the
 * volume counted at each input location, or the AADT of each input station by direction.
 */
public class BalancingInputs {

	/** Start of the interval, in milliseconds. */
	public long dateTime;

	private final Map<Integer, Double> volumes = new HashMap<Integer, Double>();

	private final Map<String, Double> aadts = new HashMap<String, Double>();

	public void setVolume(int locid, double volume) {
		// Setting a location again replaces its volume; nothing is added up here.
		volumes.put(locid, volume);
	}

	/**
	 * @throws Exception if there is no volume of the location for the interval
	 */
	public double getVolume(int locid) throws Exception {
		// A missing location throws instead of returning 0, so absent data is not read as zero
		// traffic.
		Double result = volumes.get(locid);
		if (result == null) {
			throw new Exception("No volume for location " + locid);
		}
		return result.doubleValue();
	}

	/**
	 * @param dir the direction code, 0 for both directions
	 */
	public void setAADT(String stationID, int dir, double aadt) {
		// The key joins the lower-cased id and the direction, e.g. "st12|1", so the case of the
		// station id does not matter. A null id throws NullPointerException.
		aadts.put(stationID.toLowerCase() + "|" + dir, aadt);
	}

	/**
	 * @param dir the direction code, 0 for both directions
	 * @throws Exception if there is no AADT of the station for the direction
	 */
	public double getAADT(String stationID, int dir) throws Exception {
		Double result = aadts.get(stationID.toLowerCase() + "|" + dir);
		if (result == null) {
			throw new Exception("No AADT for station " + stationID + ", direction " + dir);
		}
		return result.doubleValue();
	}
}
