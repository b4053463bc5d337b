/*
 * Treats Monday as the first day of the week and Saturday and Sunday as the only non-weekdays, and
 * assigns seasons from fixed northern-hemisphere calendar dates. The calendar overload of
 * isWeekday reads DAY_OF_WEEK and delegates to the int overload. getSeasonComputer hands out a
 * season computer whose getSeason compares a date against the four season start dates of that
 * date's own year.
 */
package com.wellalin.traffic.common;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class HumanActivityClock_WesternWorld extends HumanActivityClock{

	@Override
	public int weekStartsOn()
	{
		return Calendar.MONDAY;
	}
	
	@Override
	public boolean isWeekday(GregorianCalendar cal)
	{
		return isWeekday(cal.get(Calendar.DAY_OF_WEEK));
	}
	
	@Override
	public boolean isWeekday(int dow)
	{
		return dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
	}

	@Override
	public String getExtensionDescription()
	{
		return "Western World";
	}


	@Override
	public SeasonComputer getSeasonComputer()
	{
		// A new computer is built on each call; it keeps no state, so callers may hold or discard
		// it freely.
		return new NorthernHemisphereSeasonComputer();
	}

	
	public static class NorthernHemisphereSeasonComputer extends SeasonComputer
	{
		@Override
		public Date getFirstDayOfSeason(int year, Season season) 
		{
			// Start dates are fixed days each year (March 20, June 21, September 22, December 21),
			// not computed astronomical instants; null is returned only for a season value not
			// listed here.
			switch(season)
			{
			case SPRING:return TimeUtils.newCalendar(year, Calendar.MARCH, 20).getTime();
			case SUMMER:return TimeUtils.newCalendar(year, Calendar.JUNE, 21).getTime();
			case FALL:return TimeUtils.newCalendar(year, Calendar.SEPTEMBER, 22).getTime();
			case WINTER: return TimeUtils.newCalendar(year, Calendar.DECEMBER, 21).getTime();
			default:return null;
			}
		}

		@Override
		public Season getSeason(Date date) 
		{
			// The date's own year picks the four start dates, so the season is found without
			// looking at any other year.
			GregorianCalendar gc=TimeUtils.newCalendar(date.getTime());
			int year=gc.get(Calendar.YEAR);
			
			// The checks run in calendar order, and the first start date still after the date
			// decides. For example, 2 January is before March 20, so it gives WINTER. A date equal
			// to a start instant is not "after", so it already belongs to the new season.
			if (getFirstDayOfSeason(year, Season.SPRING).after(date))
				return Season.WINTER;
			if (getFirstDayOfSeason(year, Season.SUMMER).after(date))
				return Season.SPRING;
			if (getFirstDayOfSeason(year, Season.FALL).after(date))
				return Season.SUMMER;
			if (getFirstDayOfSeason(year, Season.WINTER).after(date))
				return Season.FALL;
			// Dates on or after December 21 are past every start date of their year and wrap back
			// to WINTER.
			return Season.WINTER;
		}

		@Override
		public boolean isNorthernHemisphere() {
			return true;
		}
	}
}
