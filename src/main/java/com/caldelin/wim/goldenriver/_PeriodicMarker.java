/*
 * Tracks fixed-length time periods: assess snaps a date down to the start of its period within the
 * hour, reports whether that date opened a new period, and keeps the previous start.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;

import java.util.Calendar;
import java.util.Date;

public class _PeriodicMarker {
	private int period;
	private Date previous;
	private Date current;
	private Calendar cal = TimeUtils.newCalendar();
	
	public _PeriodicMarker() {
		this(60);
	}
	public _PeriodicMarker(int minutes) {
		period = minutes;
	}
	
	public boolean assess(Date date) {
		if (current==null) {
			current = setCal(date);
			return true;
		} else if (isNew(date)) {
			previous = current;
			current = setCal(date);
			return true;
		}
		return false;
	}
	
	/**
	 * A date exactly one period after the current start is not new, so with 60 minutes, 10:00
	 * followed by 11:00 gives false; earlier dates also give false.
	 */
	private boolean isNew(Date date) {
		long diff_msecs = date.getTime() - current.getTime();
		return diff_msecs > period*60*1000;
	}
	
	private Date setCal(Date date) {
		cal.setTime(date);
		int currentMinutes = cal.get(Calendar.MINUTE);
		// For a 15-minute period, minute 37 becomes 30; a period of 0 throws.
		int numPeriods = (int) Math.floor(currentMinutes/period);
		cal.set(Calendar.MINUTE, numPeriods*period);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	public Date previous() {
		return previous;
	}
	public Date current() {
		return current;
	}
}
