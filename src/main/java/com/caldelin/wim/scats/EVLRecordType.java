/*
 * Base for decoded event log records: subclasses fill the public fields from databytes in
 * initFromDataBytes. getSite and getDetails return fixed defaults here.
 */
package com.caldelin.wim.scats;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class EVLRecordType {

	public EventLogFileDecoder.EVLRecordTypeEnum e;

	public String getSource() {
		// Skips the first region byte and decodes the remaining six with the default charset.
		return new String(regionBytes, 1, regionBytes.length - 1);
	}

	public int getSite() {
		return 0;
	}

	public SiteOperatingMode operatingMode = SiteOperatingMode.blank;
	public int No;
	/** the date and time in milliseconds */
	public long Date_Time;
	public int UserID;
	public int Record;

	protected void setDateTime(int year1900, int month, int day, int hour, int min, int sec) {
		// year1900 is an offset from 1900 and month is 1-based, so month is reduced by one for the
		// calendar's 0-based months.
		GregorianCalendar cal = RawFmtUtils.newGregorianCalendar(1900+year1900, month - 1, day, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		Date_Time = cal.getTimeInMillis();
	}

	public boolean getFlag(int id) {
		int bitMask = 1 << id;
		int X = flags & bitMask;
		return X != 0;
	}

	/** flag bits, tested by getFlag */
	public int flags;

	protected abstract void initFromDataBytes();

	public byte[] regionBytes = new byte[7];

	public String getDetails() {
		return null;
	}

	public int[] databytes;

}
