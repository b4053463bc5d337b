/*
 * Base for the binary records: it keeps the record type and gives subclasses static decoders for
 * text blocks, bit fields, packed times and packed dates.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.TimeUtils;

import java.io.IOException;
import java.util.GregorianCalendar;

public abstract class UniversalBinRecord 
{
	protected final EnumRecordType recType;

	public UniversalBinRecord(EnumRecordType recType)
	{
		this.recType=recType;
	}
	
	public final EnumRecordType getRecordType() { return this.recType; }
	
	public static final String readBlockAsString(byte[] data, int start, int numBytes, boolean stopOnNull) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int idx=start;idx<start+numBytes;idx++)
		{
			char c = (char)data[idx];
			if (!stopOnNull || c!=0) sb.append(c);
		}
		return sb.toString().trim();
	}
	
	/**
	 * The mask covers bits start-numBits through start-1 and is then shifted down; start 16 with
	 * numBits 7 returns bits 9 to 15.
	 */
	protected final static int readSubBitsAsInt(int value, int start, int numBits)
	{
		int and=0;
		for (int idx=(start-numBits);idx<start;idx++)
			and+=Math.pow(2, (double)idx);
		int shift=(start-numBits);
		return (value & (and))>>>shift;
	}

	protected final static int readSubBitsAsInt_Reverse(int value, int start, int numBits)
	{
		return -1;
	}

	/**
	 * Hour is in bits 19–23, minute in 13–18 and second in 7–12; 0x082000 gives 1 h 1 min, which
	 * is 3660000 ms.
	 */
	protected final static long readTime(int time)
	{
		int hour = (time & 0x00F80000)>>>19;
		int minute = (time & 0x0007E000)>>>13;
		int second = (time & 0x00001F80)>>>7;
		
		long result = ( (hour*TimeUtils.MSEC_IN_HOUR) + (minute*TimeUtils.MSEC_IN_MINUTE)+(second*1000));// timeAsMsNoDay;
		return result;
	}

	/**
	 * This uses the same layout moved up 8 bits, with hundredths in bits 8–14 multiplied by 10 to
	 * give milliseconds.
	 */
	protected final static long readTimeWithHund(int rawTime)
	{
		int hour = (rawTime & 0xf8000000)>>>27;
		int minute = (rawTime & 0x07E00000)>>>21;
		int second = (rawTime & 0x001F8000)>>>15;
		
		long time = ((hour*TimeUtils.MSEC_IN_HOUR)+(minute*TimeUtils.MSEC_IN_MINUTE)+(second*1000));// timeAsMsNoDay
		int millis =  ((rawTime & 0x00007f00) >> 8) *10;
		return time + millis;
	}
	
	//TODO: move to superclass
	protected final static long readDate(int date)
	{
		int year = readSubBitsAsInt(date, 16, 7);
		year = TimeUtils.fixY2K(year);
		
		int month = readSubBitsAsInt(date, 9, 4)-1; //Month is from 0 to 11 not 1 to 12
		int day = readSubBitsAsInt(date, 5, 5);
		
		GregorianCalendar gc = TimeUtils.newCalendar(year, month, day);
		return gc.getTimeInMillis();
	}
}
