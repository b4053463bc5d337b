/*
 * Reads a fixed-size record that holds four 16-bit counts for each active lane, and sums a lane's
 * four counts when asked. read takes the lane count from the station header to size its buffer and
 * the four parallel arrays, so getLaneMisses works only after read and only for an index below
 * that count. The record appears once per period, so its index within the period is always zero.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class SnMisErrorBin extends UniversalTallyRecord
{
	int [] firstEnabledLaneSnMis0;
	int [] firstEnabledLaneSnMis1; 
	int [] firstEnabledLaneSnMis2;
	int [] firstEnabledLaneSnMis3; 
	
	public SnMisErrorBin()
	{
		super(EnumRecordType.SNMIS_ERROR_BINS);
	}

	@Override
	public boolean hasMultiplePerPeriod()
	{
		return false;
	}

	@Override
	public void setIndexWithinPeriod(int index) {}
	
	@Override
	public int getIndexWithinPeriod() { return 0; }

	/**
	 * Before read the arrays are null, and an index at or above the lane count throws.
	 */
	public int getLaneMisses(int lane_index)
	{
		return firstEnabledLaneSnMis0[lane_index] + firstEnabledLaneSnMis1[lane_index] + 
				firstEnabledLaneSnMis2[lane_index] + firstEnabledLaneSnMis3[lane_index];
	}
	
	@Override
	public void read(RandomAccessFile raf, TCCStationHeader stationSetup) throws Exception
	{
		// Each lane takes eight bytes, four counts of two bytes each; with 3 active lanes this
		// reads 24 bytes.
		byte[] data = new byte[(8 * stationSetup.header.numberOfActiveLanes)];
		raf.read(data);
		
		firstEnabledLaneSnMis0=new int[stationSetup.header.numberOfActiveLanes];
		firstEnabledLaneSnMis1=new int[stationSetup.header.numberOfActiveLanes]; 
		firstEnabledLaneSnMis2=new int[stationSetup.header.numberOfActiveLanes];
		firstEnabledLaneSnMis3=new int[stationSetup.header.numberOfActiveLanes]; 
		
		int pointer=0;
		// All four counts for one lane are stored before the next lane's, so lane 1's counts start
		// at byte 8.
		for (int idx = 0; idx < stationSetup.header.numberOfActiveLanes; idx++) 
		{
			firstEnabledLaneSnMis0[idx] = (int) ByteUtils.bytesToLongLittleEndian(data,pointer, 2);
			pointer+=2;
			firstEnabledLaneSnMis1[idx] = (int) ByteUtils.bytesToLongLittleEndian(data,pointer, 2);
			pointer+=2;
			firstEnabledLaneSnMis2[idx] = (int) ByteUtils.bytesToLongLittleEndian(data,pointer, 2);
			pointer+=2;
			firstEnabledLaneSnMis3[idx] = (int) ByteUtils.bytesToLongLittleEndian(data,pointer, 2);
			pointer+=2;
			
		}
	}

	@Override
	public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar gc, int recordInterval) 
	{
		
	}

}
