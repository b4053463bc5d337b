/*
 * Builds rules covering whole calendar days: setDay starts the rule at the given instant and ends
 * it that many calendar days later, using a calendar add rather than a fixed length, and
 * getNumberOfDays measures the span through TimeUtils.
 */
package com.wellalin.traffic.common;

import java.util.Date;
import java.util.GregorianCalendar;

public class TimeFilterDayRule extends TimeFilterRule
{
	public TimeFilterDayRule()
	{
		// default
	}
	
	public TimeFilterDayRule(long date)
	{
		setDay(date, 1);
	}
	
	public void setDay(Date date, int numberOfDays)
	{
		setDay(date.getTime(), numberOfDays);		
	}

	public void setDay(long date, int numberOfDays)
	{
    	GregorianCalendar gc = TimeUtils.newCalendar();
    	gc.setTimeInMillis(date);
    	gc.add(GregorianCalendar.DATE, numberOfDays);
		setBounds(date, gc.getTimeInMillis());
	}

	public int getNumberOfDays()
	{
		return TimeUtils.daysDifference(getStarting(), getEnding());
	}
}
