/*
 * Holds a grid of counts for one channel and one time: one GR_TextSpeedByLengthRec per length bin,
 * each with its own speed-bin counts. The grid is either built empty and filled through addCount,
 * or wrapped around existing records by createFrom. toTallies turns the grid into one WimnetTally
 * with speed counts summed over all length bins and one vehicle count per length bin. Channel and
 * time are read from the first record.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.WimnetTally;

import solvedex.traffic.formats.TimedObject;

/**
 * Holds speed distributions by length class for one lane
 * and one time interval.
 * 
 * Can be created from an array of "GR_TextSpeedByLengthRec" records.
 */
public class GRSpeedByLengthTally implements TimedObject, Marksman660_TextReader.ToTallyRecordConverter {

	
	public final GR_TextSpeedByLengthRec []speedByLengthCounts;
	
	private GRSpeedByLengthTally(GR_TextSpeedByLengthRec[] speedByLengthRecs) {
		this.speedByLengthCounts = speedByLengthRecs;
	}
	
	/**
	 * Creates a bunch of empty tally records for one interval.
	 * @param channel the channel of the records
	 * @param time the time of the records
	 * @param speedBins number of speed bins
	 * @param lengthBins number of length bins
	 */
	public GRSpeedByLengthTally(int channel, long time, int speedBins, int lengthBins) {
		this(new GR_TextSpeedByLengthRec[lengthBins]);
		for (int i = 0; i < lengthBins; i++) {
			speedByLengthCounts[i] = new GR_TextSpeedByLengthRec(speedBins);
			speedByLengthCounts[i].date = time;
			speedByLengthCounts[i].channel = channel;
		}
	}

	/**
	 * The public constructor gives every record the same channel, so element 0 stands for all of
	 * them; with zero length bins this throws.
	 */
	public int getChannel() { return this.speedByLengthCounts[0].channel; }

	@Override
	public long getTime() { return this.speedByLengthCounts[0].date; }
	
	/**
	 * Indices are not checked: lengthBin picks the record and speedBin the count inside it, and
	 * values out of range throw.
	 */
	public void addCount(int speedBin, int lengthBin) {
	    this.speedByLengthCounts[lengthBin].bins[speedBin]++;
    }

	/**
	 * Returns the record's own array, so the caller's changes alter this tally.
	 */
	public int[] getSpeedBins(int lengthBin) {
		return this.speedByLengthCounts[lengthBin].bins; 
	}
	
	@Override
	public String toString() {
		return getTime() + " " + channel() + " " + Integer.toString(this.speedByLengthCounts[0].bins[0]);
	}

	public int channel() {
		return this.speedByLengthCounts[0].channel;
	}

	public static GRSpeedByLengthTally createFrom(GR_TallyRecord[] rec) {
		if (rec.length == 0)
			return null;
		// Only the first element is type-checked; the loop below casts every element.
		if (! (rec[0] instanceof GR_TextSpeedByLengthRec))
			return null;
		GR_TextSpeedByLengthRec[] recs = new GR_TextSpeedByLengthRec[rec.length];
		for (int i = 0; i < rec.length; i++)
			recs[i] = (GR_TextSpeedByLengthRec)rec[i];
		return new GRSpeedByLengthTally(recs);
	}

	@Override
	public WimnetTally[] toTallies(GR_TextHeaderRec header) throws Exception {
	    // The size of speedCounts comes from the first record's bins.
	    int []speedCounts = new int[speedByLengthCounts[0].bins.length];
	    int []allLengthBins = new int[speedByLengthCounts.length];
	    int vehicleCount = 0;
	    
	    // Example: length bins with speed counts [1,2] and [3,0] give speedCounts [4,2].
	    // vehicleCount is the sum of each record's getVehCount.
	    for (int i = 0; i < speedByLengthCounts.length; i++) {
	    	allLengthBins[i] = speedByLengthCounts[i].getVehCount();
	    	vehicleCount += allLengthBins[i];
	    	for (int speedBin = 0; speedBin < speedByLengthCounts[i].bins.length; speedBin++) {
	    		speedCounts[speedBin] += speedByLengthCounts[i].bins[speedBin];
	    	}
	    }
	    
	    WimnetTally result = new WimnetTally();
	    result.setChannel(this.getChannel());
	    result.setTime(getTime());
	    
	    // The header's speed-bin layout is applied first, and then the summed counts are stored.
	    header.applySpeedBins(result);
	    for (int speedBin = 0; speedBin < speedCounts.length; speedBin++)
	    	result.setVehSpeedCount(speedBin, speedCounts[speedBin]);
	    
	    header.applyLengthBins(result);
	    result.getLengthTallies().setProperties(allLengthBins);
	    result.setVehCount(vehicleCount);
	    
	    return new WimnetTally[] { result };
	}

}
