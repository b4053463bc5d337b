/*
 * Counts vehicles into a grid of length intervals by speed bins built from the class 51 header,
 * and copies that grid to and from a tally's properties. The property keys are built from
 * zero-padded bin indices. A vehicle whose length or speed falls outside the bins is counted apart
 * instead of being tallied.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

public class GR51TallyRecord {
	public int[][] data;

	private double[] speedbins;
	private double[] lengthbins;

	private int outOfRange = 0;

	private long date;

	private double addLength = 0;
	private double speedLimit;

	public GR51TallyRecord(double speedLimit) {
		lengthbins = GR51HeaderRec.lengthBins();
		speedbins = GR51HeaderRec.speedBins(speedLimit);
		// Has one row per gap between the 5 length bounds (4 rows) and one column per speed bin (6
		// columns).
		data = new int[lengthbins.length-1][speedbins.length];
		this.speedLimit = speedLimit;
	}
	
	public static GR51TallyRecord read(WimnetTally tally) {
		GR51TallyRecord result = new GR51TallyRecord(tally.getProperty("speed",100));
		result.setDate(tally.getDate(), tally.getMonth(), tally.getYear(), tally.getHour());
		// Row scanning stops at the first row with no column-0 property, and each row stops at its
		// first missing column.
		for (int i = 0; tally.hasProperty("data_"+getPropertySuffix(i,0)); i++) {
			for (int j = 0; tally.hasProperty("data_"+getPropertySuffix(i,j)); j++) {
				result.data[i][j] = tally.getProperty("data_"+getPropertySuffix(i,j), 0);
			}
		}
		return result;
	}

	public void write(WimnetTally tally) {
		tally.setProperty("speed", speedLimit);
		for (int i = 0; i < speedbins.length; i++) {
			for (int j = 0; j < lengthbins.length - 1; j++) {
				// Keys are built as (length, speed), matching the i/j order that read uses.
				tally.setProperty("data_"+getPropertySuffix(j,i), data[j][i]);
			}
		}
	}
	
	/**
	 * Pads each index to two digits, so (1,3) gives "0103". An index of 100 or more makes a longer
	 * key.
	 */
	private static String getPropertySuffix(int i, int j) {
		String result = "";
		if (i < 10) {
			result += "0";
		}
		result += i;
		if (j < 10) {
			result += "0";
		}
		result += j;
		return result;
	}

	public void setDate(int d, int m, int y, int h) {
		date = TimeUtils.newCalendar(y,m,d,h,0,0,0).getTime().getTime();
	}
	
	public void setDate(long time) {
		date = time;
	}

	public long getDate() {
		return date;
	}


	public int getLengthBins() {
		return lengthbins.length;
	}

	public int getSpeedBins() {
		return speedbins.length;
	}

	public int getTally(int length,int speed) {
		return data[length][speed];
	}

	public void add(Vehicle veh) {
		try {
			// Any exception from binning lands in outOfRange and skips both the increment and the
			// date update.
			int LengthBin = getLengthBin(getLength(veh));
			int SpeedBin = getSpeedBin(veh.getSpeed());
			data[LengthBin][SpeedBin]++;
			setDate(veh.getTime());
		} catch (Exception ex) {
			outOfRange++;
		}
	}

	public double getLength(Vehicle veh) {
		return veh.wheelBase()+addLength;
	}

	/**
	 * Lower bounds are exclusive except the first. For example, 10 m fails 10<=6, passes 10<=12.5
	 * at i=2 and returns 1. Below 0.5 or above 27 throws.
	 */
	private int getLengthBin(double value) throws Exception {
		if (value < lengthbins[0]) {
			throw new Exception();
		}
		for (int i = 1; i < lengthbins.length; i++) {
			if (value <= lengthbins[i]) {
				return i-1;
			}
		}
		// not found
		throw new Exception();
	}

	/**
	 * Only speeds below the first bound go to bin 0. With a limit of 100, 70 gives 0, 90 gives 1
	 * and 115 gives 3, while anything above 170 throws.
	 */
	private int getSpeedBin(double value) throws Exception {
		if (value < speedbins[0]) {
			return 0;
		}
		for (int i = 1; i < speedbins.length; i++) {
			if (value <= speedbins[i]) {
				return i;
			}
		}
		// not found
		throw new Exception();
	}
}
