/*
 * Decodes a block section of per-lane vehicle counts grouped by speed bin. Bytes 2–3 hold the
 * lowest speed bin and bytes 4–5 the bin step, each read as a two-byte value through
 * ByteUtils.convertMotorolaToIntel. From offset 6, each lane has numberOfBins() two-byte counts,
 * and lanes follow one after another.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

class _Section4_VehicleCountBySpeedByLane extends _BlockSection
{
	
	public _Section4_VehicleCountBySpeedByLane(byte[] _data, int HeaderOffset, int _lanes)
	{
		super(_data, HeaderOffset,_lanes);
	}
	
	@Override public int size()
	{
		// Six header bytes plus two bytes per bin per lane; for example, 4 bins and 2 lanes give
		// 4*2*2+6 = 22 bytes.
		return (DataWordsPerLane()*2)*lanes + 6;
	}
	
	/**
	 * Sum of the counts in all speed bins of the lane.
	 */
	@Override public int VehicleCount(int lane)
	{
		int result = 0;
		for (int i=0; i<numberOfBins(); i++)
		{
			result += NumberInSpeedBin(lane, i);
		}
		return result;
	}

	public int numberOfBins()
	{
		return DataWordsPerLane();
	}
	
	public int SpeedLowBin()
	{
		return ByteUtils.convertMotorolaToIntel(data[3], data[2]);
	}
	
	public int SpeedStepBin()
	{
		return ByteUtils.convertMotorolaToIntel(data[5], data[4]);
	}
	
	public int NumberInSpeedBin(int lane, int bin)
	{
		// Skips the header and all earlier lanes, then earlier bins; with 4 bins, lane 1 bin 2
		// gives 6+1*4*2+2*2 = 18, so bytes 18 and 19 are read.
		int offset = 6 + lane*numberOfBins()*2 + bin*2;
		return ByteUtils.convertMotorolaToIntel(data[offset+1], data[offset]);
	}
	
	@Override public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(SpeedLowBin());
		buffer.append(' ');
		buffer.append(SpeedStepBin());
		buffer.append(" : ");
		for (int lane = 0; lane<lanes; lane++)
		{
			for (int i=0; i<numberOfBins(); i++)
			{
				buffer.append(NumberInSpeedBin(lane, i));
				buffer.append(' ');
			}
			buffer.append(" | ");
		}
		return buffer.toString();
	}

}
