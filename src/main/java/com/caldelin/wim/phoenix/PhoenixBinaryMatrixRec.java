/*
 * Combines the five length-bin blocks of one hour's speed-by-length matrix into per-lane totals
 * and turns them into WimnetTally objects. The reader fills each block with setLengthBlock and
 * calls toTally for each lane once all five exist. It then calls addHour to move the shared
 * calendar on to the next hour's timestamp.
 */
package com.caldelin.wim.phoenix;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.util.GregorianCalendar;

public class PhoenixBinaryMatrixRec {
	private static int LENGTH_BINS = 5;

	private PhoenixBinaryHeaderRec header;
	private PhoenixBinarySpeedsInLengthRec[] lengthRecs;

	private GregorianCalendar gc;
	
	public PhoenixBinaryMatrixRec(PhoenixBinaryHeaderRec header) {
		lengthRecs = new PhoenixBinarySpeedsInLengthRec[LENGTH_BINS];
		this.header = header;
		// The calendar starts at the header's start time and is advanced only by addHour, so each
		// emitted hour follows the one before.
		gc = TimeUtils.newCalendar(header.startDate);
	}
	
	public void setLengthBlock(int bin, byte[] matrix_rec) {
		lengthRecs[bin] = new PhoenixBinarySpeedsInLengthRec(matrix_rec, header);
	}
	
	public void addHour() {
		gc.add(GregorianCalendar.HOUR_OF_DAY, 1);
	}
	
	/**
	 * Every total sums all five blocks, so all of them must be set first or a NullPointerException
	 * follows.
	 */
	public int vehCount(int lane) {
		int result = 0;
		for (int i=0; i< LENGTH_BINS; i++) {
			result += lengthRecs[i].vehCount(lane);
		}
		return result;
	}
	
	public int vehCountForSpeed(int lane, int speedBin) {
		int result = 0;
		for (int lengthBin = 0; lengthBin < LENGTH_BINS; lengthBin++) {
			result += lengthRecs[lengthBin].speed(lane, speedBin);
		}
		return result;
	}

	public double avgSpeed(int lane) {
		double sumSpeeds = 0;
		double numVehs = 0;
		for (int lengthBin = 0; lengthBin < LENGTH_BINS; lengthBin++) {
			sumSpeeds += lengthRecs[lengthBin].sumOfSpeeds(lane);
			numVehs += lengthRecs[lengthBin].vehCount(lane);
		}
		// A speed-weighted mean: 10 vehicles whose speeds sum to 600 give 60.0; with no vehicles,
		// 0/0 yields NaN.
		return sumSpeeds/numVehs;
	}

	
	public WimnetTally toTally(int lane) {
		WimnetTally result = new WimnetTally();
		result.setTime(gc.getTimeInMillis());
		result.setVehCount(vehCount(lane));
		for (int l = 0; l < LENGTH_BINS; l++) {
			// Properties l0 to l4 hold the per-length counts; s0 to s29 hold the per-speed counts
			// summed across lengths.
			result.setProperty("l"+l, lengthRecs[l].vehCount(lane));
		}
		for (int s = 0; s < PhoenixBinarySpeedsInLengthRec.SPEED_BINS; s++) {
			result.setProperty("s"+s, vehCountForSpeed(lane,s));
		}
		result.setProperty("avgspeed", avgSpeed(lane));
		return result;
	}
	
}
