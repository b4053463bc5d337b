/*
 * Reads the day, month and year at byte offsets 5, 6 and 7 of a Peek header record, treating each
 * as unsigned, and gets the time of local midnight for that date. It also reads a signed record id
 * from a caller-given offset.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;

import java.util.GregorianCalendar;

public class PeekHeaderRecord
{
	  public PeekHeaderRecord(byte[] bytes, int idrecPos)
	  {
	    day = ByteUtils.signedToUnsigned(bytes[5]);
	    month = ByteUtils.signedToUnsigned(bytes[6]);
	    // The one-byte year is passed through TimeUtils.fixY2K before use.
	    year = TimeUtils.fixY2K(ByteUtils.signedToUnsigned(bytes[7]));
	    id_vehicle_record = bytes[idrecPos];
	    // The month is stored one-based, so it is reduced by one for the zero-based calendar
	    // month.
	    GregorianCalendar cal = TimeUtils.newCalendar(year, month - 1, day, 0, 0, 0, 0);
	    time = cal.getTimeInMillis();
	  }

	  public long getTime()
	  {
	    return time;
	  }

	  public int id_vehicle_record;
	  public final int day;
	  public final int month;
	  public final int year;

	  private long time;

}
