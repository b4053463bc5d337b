/*
 * Gathers the results of parsing one file: station setup, records, sensor activations and the
 * latest date and hour-minute context. addTimestampSensorActivation adds that context to each
 * activation, so setCurrentDate and addOtherDataCurrentTime must come before the activations they
 * apply to.
 */
package com.caldelin.wim.ird.ubf;

import com.caldelin.wim.ird.ubf.timestamp.CurrentDate;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.List;

public class UBFFileData
{
	public final TCCStationHeader ubfSetup = new TCCStationHeader();
	public final UniversalBinRecordList ubfRecords = new UniversalBinRecordList();
	public final List<TimestampSensorActivation> sensorActivations = new ArrayList<>();
	private CurrentDate currentDate;
	private int [] currentTimeHHmm;

	public void addTimestampSensorActivation(TimestampSensorActivation s)
	{
		// Without a current date the header's start day, as returned by RawFmtUtils.trimDay, is
		// used.
		if (currentDate!=null)
			s.timeAtMinute+=currentDate.time;
		else s.timeAtMinute+=RawFmtUtils.trimDay(ubfSetup.header.fromDate).getTimeInMillis();
		// For example, 02:30 adds 2*3600000 + 30*60000 = 9000000 ms.
		if (currentTimeHHmm!=null) s.timeAtMinute+=(currentTimeHHmm[0]*60000*60) + (currentTimeHHmm[1]*60000);
		sensorActivations.add(s);
	}
	
	public void setCurrentDate(CurrentDate cd)
	{
		this.currentDate=cd;
	}

	public int[] addOtherDataCurrentTime(int h, int m)
	{
		currentTimeHHmm =  new int [] {h,m};
		otherDataCurrentTime.add(currentTimeHHmm);
		return this.currentTimeHHmm;
	}
	public List<int[]> otherDataCurrentTime = new ArrayList<>();
	
	private String stationID;
	
	public String getStationID()
	{
		return stationID;
	}

	public void setStationID(String value)
	{
		stationID=value;
	}
	
	public Exception error;
}
