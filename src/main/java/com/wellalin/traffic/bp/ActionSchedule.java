/*
 * Describes a recurring slot by a Calendar field constant and an offset inside that period. From
 * these it computes the slot in the current period, the slot after it, and whether a run is due.
 * getExpectedRecentAction anchors everything; getNextAction and shouldRun both build on it.
 */
package com.wellalin.traffic.bp;

import bias.security.User;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActionSchedule {

	/**
	 * AllowedFrequency is one of Calendar.YEAR, MONTH, WEEK_OF_YEAR, DATE or HOUR_OF_DAY;
	 * StartingAt is then the zero-based month, day of month, day of week, hour or minute
	 * respectively.
	 */
	public final int AllowedFrequency, StartingAt;

	public ActionSchedule(int aF, int sA) {
		AllowedFrequency = aF;
		StartingAt = sA;
	}

	/**
	 * Return the recent point in time when this should have run. This can in
	 * fact be in the future, but represents the point in the current time
	 * slice.
	 */
	public long getExpectedRecentAction() {
		GregorianCalendar gc = TimeUtils.newCalendar(TimeUtils.now(true));
		switch (AllowedFrequency) {
		case Calendar.YEAR:
			TimeUtils.resetYear(gc);
			// Calendar months are zero-based, so StartingAt 0 means January.
			gc.set(Calendar.MONTH, StartingAt);
			return gc.getTimeInMillis();
		case Calendar.MONTH:
			TimeUtils.resetMidnight(gc);
			gc.set(Calendar.DATE, StartingAt);
			return gc.getTimeInMillis();
		case Calendar.WEEK_OF_YEAR:
			TimeUtils.resetMidnight(gc);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7. Today 5 with StartingAt 2 steps back 3 days;
			// today 2 with StartingAt 5 steps forward 3 days.
			int dow = gc.get(Calendar.DAY_OF_WEEK);
			if (dow > StartingAt)
				gc.add(Calendar.DAY_OF_WEEK, StartingAt - dow);
			else
				gc.add(Calendar.DAY_OF_WEEK, StartingAt - dow);
			return gc.getTimeInMillis();
		case Calendar.DATE:
			TimeUtils.resetMidnight(gc);
			gc.set(Calendar.HOUR_OF_DAY, StartingAt);
			return gc.getTimeInMillis();
		case Calendar.HOUR_OF_DAY:
			TimeUtils.resetHour(gc);
			gc.set(Calendar.MINUTE, StartingAt);
			return gc.getTimeInMillis();
		// Any other frequency falls through and returns the current time unchanged.
		default:
		}

		return gc.getTimeInMillis();
	}

	public long getNextAction() {
		// Adds one period to the current slot, so for a daily slot at 2 called at 01:00 the result
		// is tomorrow 02:00, even though today's 02:00 is still ahead.
		GregorianCalendar gc = TimeUtils
				.newCalendar(getExpectedRecentAction());
		switch (AllowedFrequency) {
		case Calendar.YEAR:
			gc.add(Calendar.YEAR, 1);
			break;
		case Calendar.MONTH:
			gc.add(Calendar.MONTH, 1);
			break;
		case Calendar.WEEK_OF_YEAR:
			gc.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		case Calendar.DATE:
			gc.add(Calendar.DAY_OF_MONTH, 1);
			break;
		case Calendar.HOUR_OF_DAY:
			gc.add(Calendar.HOUR_OF_DAY, 1);
			break;
		}

		return gc.getTimeInMillis();
	}

	public boolean shouldRun(long lastActualRun) {
		long expected = getExpectedRecentAction();
		// Due only once the slot has passed and the last run predates it. Daily at 2, now 03:00,
		// last run yesterday 02:05 gives true; after a run at 03:00 it stays false until tomorrow
		// 02:00.
		return lastActualRun < expected && expected <= TimeUtils.now(true);
	}

	public String toString(User user) {
		switch (AllowedFrequency) {
		case Calendar.YEAR:
			return "Each year on "
					+ LanguageLabel
							.getMessage(176 + StartingAt, user) + " 1";
		case Calendar.MONTH:
			return "Each month on the " + StartingAt + " day";
		case Calendar.WEEK_OF_YEAR:
			return "Each week on "
					+ LanguageLabel
							.getMessage(204 + StartingAt, user);
		case Calendar.DATE:
			return "Each day at " + StartingAt + ":00";
		case Calendar.HOUR_OF_DAY:
			return "Each hour at " + StartingAt + " minutes";
		}
		return "Invalid arguments";
	}

}
