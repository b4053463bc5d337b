/*
 * Holds one day of class counts in 24 row slots, each with 15 class counters and the clock hour
 * read for that row, plus the day's start time in milliseconds. A slot whose hour stays -1 holds
 * no data.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.TimeUtils;

public class MetrocountClassDayRec
{
	private long startTime;
	private int hour_by_class[][] = new int[24][15];

	private final int hours[] = new int[24];
	
	public MetrocountClassDayRec()
	{
		for(int i=0;i<hours.length;i++)
		{
			hours[i]=-1;
		}
	}
	
	
	public void setTime(long value)
	{
		this.startTime = value;
	}

	public long getTime(int hourIndex)
	{
		// Times come from the first row's hour plus the slot index, not from each slot's own hour;
		// first hour 6 and slot 3 gives start plus 9 hours.
		int hourOffset = getHour(0)+hourIndex;
		return startTime+(hourOffset*TimeUtils.MSEC_IN_HOUR);
	}
	
	public int getCount(int hourIndex, int vehclass)
	{
		return this.hour_by_class[hourIndex][vehclass];
	}
	
	public void setCount(int hourIndex, int vehclass, int count)
	{
		this.hour_by_class[hourIndex][vehclass] = count;
	}


	public int getSum(int hourIndex)
	{
		int result = 0;
		for(int i=0;i<this.hour_by_class[hourIndex].length;i++)
		{
			result += this.hour_by_class[hourIndex][i];
		}
		return result;
	}
	
	public int getHour(int hourIndex)
	{
		return this.hours[hourIndex];
	}

	public void setHour(int hourIndex, int hour)
	{
		this.hours[hourIndex] = hour;
	}


	public boolean hasData(int hourIndex)
	{
		return this.hours[hourIndex]>-1;
	}
	
	

}
