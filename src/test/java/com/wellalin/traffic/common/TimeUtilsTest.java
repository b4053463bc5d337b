/*
 * Checks Windows serial date conversion: the epoch maps to day 25569, and a date-time converted to
 * a serial and back gives the same instant.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {

	@Test
	void windowsSerialDatesRoundTrip() {
		assertEquals(25569, TimeUtils.dateToWindowsDate(new Date(0)));
		Date d = new Date(TimeUtils.newCalendar(2024, Calendar.MARCH, 5, 18, 0, 0, 0).getTimeInMillis());
		assertEquals(d, TimeUtils.windowsDateTimeToDate(TimeUtils.dateToWindowsDateTime(d)));
	}
}
