package com.wellalin.traffic.balancing;

import java.util.HashMap;
import java.util.Map;

/**
 * What balancing rules compute: the volume of each output location for an interval, or the
 * AADT of the output station by direction.
 */
public class BalancingOutputs {

	private final Map<Integer, Double> volumes = new HashMap<Integer, Double>();

	/**
	 * Keyed by direction only: the outputs belong to one station.
	 */
	private final Map<Integer, Double> aadts = new HashMap<Integer, Double>();

	public void setVolume(int locid, double volume) {
		volumes.put(locid, volume);
	}

	/**
	 * @return the volume of the location, or NaN if no rule computed one
	 */
	public double getVolume(int locid) {
		Double result = volumes.get(locid);
		// Test with Double.isNaN, since NaN == NaN is false. Arithmetic on a missing output yields
		// NaN.
		return result != null ? result.doubleValue() : Double.NaN;
	}

	/**
	 * @param dir the direction code, 0 for both directions
	 */
	public void setAADT(int dir, double aadt) {
		aadts.put(dir, aadt);
	}

	/**
	 * @return the AADT of the direction, or NaN if no rule computed one
	 */
	public double getAADT(int dir) {
		Double result = aadts.get(dir);
		return result != null ? result.doubleValue() : Double.NaN;
	}
}
