/*
 * Checks the RawFmtUtils date helpers. It covers parsing date-time text whatever its separators,
 * calendar arithmetic on times held as UTC wall-clock values, and splitting delimited text while
 * keeping empty fields.
 */
package solvedex.traffic.formats;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class RawFmtUtilsTest {

	@Test
	void universalDateTimeReadsAnySeparatorsAndStopsEarly() {
		long full = RawFmtUtils.parseUniversalDateTime23("2013-04-10T07:23:54.120");
		assertEquals("2013-04-10T07:23:54.120", RawFmtUtils.ISO8601_MSECS_format(full));
		// Text that ends after the seconds gives the same time without the 120 ms. Text that ends
		// after the day gives midnight, which is what trimDay also yields.
		assertEquals(full - 120, RawFmtUtils.parseUniversalDateTime23("2013/04/10 07:23:54"));
		assertEquals(RawFmtUtils.trimDay(full).getTimeInMillis(), RawFmtUtils.parseUniversalDateTime23("2013/04/10"));
		// A day-first text with a two-digit year does not fit the year-first layout, so it is
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> RawFmtUtils.parseUniversalDateTime23("10/4/13"));
	}

	@Test
	void timesAreWallClockTimesHeldAsUtc() {
		// 23:30 on 31 December stays in that day and year whatever the JVM's zone is.
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(2019, Calendar.DECEMBER, 31, 23);
		// This is 23:00 plus 30 minutes. The getters must still read it as 2019 and hour 23, not
		// shifted by the JVM's zone.
		long t = gc.getTimeInMillis() + 30 * 60000L;
		assertEquals(2019, RawFmtUtils.getYear(t));
		assertEquals(23, RawFmtUtils.getHour(t));
		assertEquals("2019-12-31", RawFmtUtils.ISO8601_DATEONLY_format(RawFmtUtils.trimHour(t).getTimeInMillis()));
		// One hour later is 00:30 on 1 January, so the day count is 1 even though only an hour has
		// passed.
		assertEquals(1, RawFmtUtils.daysDifference(t, t + 60 * 60000L));
		assertEquals(RawFmtUtils.newGregorianCalendar(2019, Calendar.DECEMBER, 1).getTimeInMillis(),
				RawFmtUtils.trimMonth(t).getTimeInMillis());
		// The epoch itself is 1 January 1970 at midnight, so no zone offset is applied.
		assertEquals(0L, RawFmtUtils.newGregorianCalendar(1970, Calendar.JANUARY, 1).getTimeInMillis());
	}

	@Test
	void splitKeepsEmptyFields() {
		assertArrayEquals(new String[] { "a", "", "b", "" }, RawFmtUtils.split("a,,b,", ','));
		assertArrayEquals(new int[] { 12, 3 }, RawFmtUtils.splitInt(" 12: 3", ':'));
	}
}
