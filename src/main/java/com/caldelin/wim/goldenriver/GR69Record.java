package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.WimnetTally;

/**
 * Decoded class/speed counts for one lane.
 * 
 */
public class GR69Record {

	long date;
	int lane;
	
	/**
	 * Counts for class "01" - "13" in the format 0000. A single blank separates
	 * the fields and the beginning and end of the record.
	 */
	int[] classes = new int[13];

	/**
	 * Counts for each speed bin; the bin boundaries are given by the header.
	 */
	int[] speeds = new int[12];

	public int getClassTotal() {
		int result = 0;
		for (int i = 0; i < classes.length; i++)
			result += classes[i];
		return result;
	}

	/**
	 * Needs header.speeds to hold one more entry than this record has bins, because each bin uses
	 * its upper boundary as well.
	 */
	public double getAverageSpeed(GR69Header header) {
		double sumOfSpeeds = 0;
		int countVehicles = 0;
		// every bin ends with 200 but we don't need it
		// FIXME check how it handles a blank entry
		for (int i = 0; i < speeds.length; i++) {
			// each bin counts at the middle of its range
			sumOfSpeeds += (header.speeds[i + 1] + header.speeds[i]) / 2.0 * speeds[i];
			countVehicles += speeds[i];
		}

		if (countVehicles > 0)
			return sumOfSpeeds / countVehicles;

		// This is 0 when no vehicle was counted, which avoids a division by zero.
		return countVehicles;
	}

	public int getSpeedTotal() {
		int result = 0;
		for (int i = 0; i < speeds.length; i++)
			result += speeds[i];
		return result;
	}

	public WimnetTally toTally(GR69Header header) {
		WimnetTally result = new WimnetTally();
		result.setTime(date);
		result.setLocId(lane);
		result.setVehCount(getClassTotal());
		result.setVehClassCounts(classes, 1);
		result.setAvgSpeed(getAverageSpeed(header));
		// Gives 12 bins, 5 kph wide, starting at the lower boundary of bin 1, because bin 0 is the
		// open-ended "below" bin.
		result.setSpeedProperties(speeds.length, 5.0, header.speeds[1]);
		for (int i = 0; i < speeds.length; i++)
			result.setVehSpeedCount(i, speeds[i]);
		return result;
	}

}
