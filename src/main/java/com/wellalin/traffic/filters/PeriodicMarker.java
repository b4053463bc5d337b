package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;

import java.util.Calendar;

public class PeriodicMarker 
{
	private boolean shouldUseReferenceHour; // if true the marker hour is set to referenceHour
	private int referenceHour;

	public int minutes;
	private long previous = Long.MIN_VALUE;
	private long current  = Long.MIN_VALUE;

	private java.util.Calendar cal = TimeUtils.newCalendar();
	
	public PeriodicMarker()
	{
		this(0,1,0, false, 0);
	}
	
	/**
	 * Construct a PeriodicMarker with reference hour
	 * @param days
	 * @param hours
	 * @param minutes
	 * @param shouldUseReferenceHour
	 * @param referenceHour
	 */
	public PeriodicMarker(int days, int hours, int minutes, boolean shouldUseReferenceHour, int referenceHour)
	{
		// Period length in minutes; e.g. the default (0 days, 1 hour, 0 minutes) gives 60. A zero
		// total would make setCal divide by zero.
		this.minutes = days*24*60 + hours*60 + minutes;
		this.shouldUseReferenceHour = shouldUseReferenceHour;
		this.referenceHour = referenceHour;
	}
	
	/**
	 * assess current time :should it be used or rejected
	 * @param timeToAssess
	 * @return true if the time is outside the current marker time
	 */
	public boolean assess(long timeToAssess)
	{
		// The first time seen always starts a period, and previous stays Long.MIN_VALUE until a
		// second period begins.
		if(current==Long.MIN_VALUE) {
			current  = setCal(timeToAssess);
			return true;
		}
		if(isOutside(timeToAssess)) {
			previous = current;
			current  = setCal(timeToAssess);
			return true;
		}
		return false;
	}
	
	public void increment(int hours)
	{
		// Steps from the calendar's last set time, not from current, and truncates to the start of
		// the hour.
		cal.add(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		previous = current;
		current = cal.getTimeInMillis();
	}
	
	private boolean isOutside(long date)
	{
		long diff_msecs = date - current;
		// A time earlier than the current marker also counts as outside, so going backwards in
		// time restarts the period.
		return (diff_msecs >= minutes * TimeUtils.MSEC_IN_MINUTE ) || (date < current) ;
	}
	
	private long setCal(long date)
	{
		cal.setTimeInMillis(date);
		// With a reference hour, every period start is forced to that hour of the same day, or of
		// the previous day when that hour is still ahead of the given time.
		if(shouldUseReferenceHour) {
			cal.set(Calendar.HOUR_OF_DAY, referenceHour);
			if(cal.getTimeInMillis() > date) cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		int currentMinutes = cal.get(Calendar.MINUTE);
		// Rounds down within the hour only; e.g. with 15-minute periods 10:37 becomes 10:30. For
		// periods of 60 or more minutes the minute is always set to 0.
		int numPeriods = (int)Math.floor(currentMinutes / minutes);
		cal.set(Calendar.MINUTE,numPeriods*minutes);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		return cal.getTimeInMillis();
	}
	
	public long previous() {return previous; }
	public long  current()  {return current; }
	public boolean hasStarted() { return current != Long.MIN_VALUE; }
	
}
