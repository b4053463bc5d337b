/*
 * Vehicle record for message 128 with a fixed length of 21, whose time comes from its log-message
 * date fields.
 */
package com.wellalin.traffic.codecs.etg;

import com.wellalin.traffic.common.TimeUtils;

public class R80_Individual_Vehicle_Record extends ETCServerCard_VEHICLE implements LVD_Message {
	// time of log message
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	
	@Override public int getMessageId() {return 128;}
	@Override public int fixedLength() {return 21;}
	
	/**
	 * The year goes through fixY2K, the month is made zero-based, and milliseconds are set to 0.
	 */
	@Override public long getTime() {
		int y2kYear = TimeUtils.fixY2K(this.year);
		return TimeUtils.newCalendar(y2kYear, this.month - 1, this.day,
				this.hour, this.minute, this.second, 0)
				.getTimeInMillis();
	}
}
