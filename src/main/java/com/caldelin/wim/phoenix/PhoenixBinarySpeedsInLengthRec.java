/*
 * Decodes one length bin's block of two-byte speed counts per lane into fixed 5-by-30 arrays,
 * keeping per-lane totals and speed-weighted sums.
 */
package com.caldelin.wim.phoenix;

import com.wellalin.traffic.common.ByteUtils;

class PhoenixBinarySpeedsInLengthRec {
	
	public static int LANE_BINS = 5;
	public static int SPEED_BINS = 30;
	private int[][] volumes;
	private int[] vehCount;
	
	public PhoenixBinarySpeedsInLengthRec(byte[] data, PhoenixBinaryHeaderRec header) {
		// A header with more than five lanes or thirty speed bins would index past these arrays.
		volumes = new int[LANE_BINS][SPEED_BINS];
		vehCount = new int[LANE_BINS];
		for (int ilane = 0; ilane < header.nb_lanes; ilane++) {
			for (int ispeed = 0; ispeed < header.nb_sbins; ispeed++) {
				// Each lane takes 2*nb_sbins bytes; with 30 speed bins, lane 1 speed bin 3 starts
				// at 60 + 6 = 66.
				int iposition = ilane*2*header.nb_sbins + ispeed*2;
				int xvolume = ByteUtils.convertMotorolaToIntel(data[iposition+1], data[iposition]);
				int ivolume;
				// Counts above 32767 are taken as zero.
				if (xvolume > 32767) {
					ivolume = 0;
				} else {
					ivolume = xvolume;
				}
				volumes[ilane][ispeed] += ivolume;
				vehCount[ilane] += ivolume;
			}
		}
	}

	public int speed(int lane, int speedBin) {
		return volumes[lane][speedBin];
	}

	public int vehCount(int lane) {
		return vehCount[lane];
	}
	
	public double sumOfSpeeds(int lane) {
		double result = 0;
		for (int speedBin = 0; speedBin < SPEED_BINS; speedBin++) {
			// Bin b counts as speed b*5, so bin 0 adds nothing and 10 vehicles in bin 4 add 200.
			result += volumes[lane][speedBin] * speedBin*5;
		}
		return result;  
	}

}
