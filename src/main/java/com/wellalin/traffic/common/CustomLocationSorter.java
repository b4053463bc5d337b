package com.wellalin.traffic.common;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The order in which the logging positions (lanes) of a station are listed, which may depend on
 * the customization, e.g. on the driving side of the road.
 */
public abstract class CustomLocationSorter implements Comparator<LoggingPosition> {

	/**
	 * @param locids location ids of positions of the station
	 * @param station the station that holds the positions
	 * @return a new array of the ids in the order of their positions; an id the station does not
	 * hold compares as a null position
	 */
	public int[] sortLocIds(int[] locids, final TrafficMonitoringStation station) {
		// Boxed because Arrays.sort takes a Comparator only for object arrays. The input array is
		// left unchanged.
		Integer[] ids = new Integer[locids.length];
		for (int i = 0; i < locids.length; i++) {
			ids[i] = locids[i];
		}
		// This object sort is stable, so ids whose positions compare equal keep the order they
		// were given in.
		Arrays.sort(ids, new Comparator<Integer>() {
			@Override
			public int compare(Integer id1, Integer id2) {
				return CustomLocationSorter.this.compare(station.getPositionById(id1), station.getPositionById(id2));
			}
		});
		int[] result = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = ids[i];
		}
		return result;
	}
}
