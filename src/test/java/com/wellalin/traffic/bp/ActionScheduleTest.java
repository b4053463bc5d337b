/*
 * Checks when scheduled business processes are due: a weekly schedule's most recent expected run
 * falls on its weekday, and a daily schedule that has just run is not due again at any hour.
 */
package com.wellalin.traffic.bp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.wellalin.traffic.common.TimeUtils;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * When a scheduled business process is due to run.
 */
class ActionScheduleTest {

	@Test
	void aWeeklyScheduleFallsOnItsWeekday() {
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			// The second argument is a Calendar weekday constant, from SUNDAY to SATURDAY.
			long expected = new ActionSchedule(Calendar.WEEK_OF_YEAR, day).getExpectedRecentAction();
			assertEquals(day, TimeUtils.newCalendar(expected).get(Calendar.DAY_OF_WEEK));
		}
	}

	@Test
	void aDailyScheduleThatHasJustRunWaitsForItsHour() {
		// The last run is now, so no daily hour from 0 to 23 makes shouldRun true.
		long justRun = TimeUtils.now(true);
		for (int hour = 0; hour < 24; hour++) {
			assertFalse(new ActionSchedule(Calendar.DATE, hour).shouldRun(justRun), "daily at " + hour);
		}
	}
}
