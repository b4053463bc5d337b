/*
 * Checks sunrise and sunset at a mid-latitude site against known times, to within three minutes.
 * It also checks the null times and the daytime flag under polar night and midnight sun.
 */
package com.ixnovia.math.time;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

class SunriseSunsetTest {

	@Test
	void sunriseAndSunsetOnTheLocalDay() {
		// Wayne, NJ, 25 June 1990 at noon EDT (UTC-4): sunrise about 05:26, sunset about 20:33
		long noonUTC = Instant.parse("1990-06-25T16:00:00Z").toEpochMilli();
		SunriseSunset ss = new SunriseSunset(40.9, -74.3, new Date(noonUTC), -4);
		long rise = ss.getSunrise().getTime();
		long set = ss.getSunset().getTime();
		assertEquals(Instant.parse("1990-06-25T09:26:00Z").toEpochMilli(), rise, 3 * 60000);
		assertEquals(Instant.parse("1990-06-26T00:33:00Z").toEpochMilli(), set, 3 * 60000);
		assertTrue(ss.isDaytime());
		// 285.7 is the same meridian as -74.3, and 08:00 UTC is 04:00 local, before sunrise.
		assertFalse(new SunriseSunset(40.9, 360 - 74.3, Date.from(Instant.parse("1990-06-25T08:00:00Z")), -4).isDaytime());

		// polar night and midnight sun at 80 degrees north
		SunriseSunset winter = new SunriseSunset(80, 15, Date.from(Instant.parse("1990-12-21T12:00:00Z")), 1);
		assertNull(winter.getSunrise());
		assertFalse(winter.isDaytime());
		// 23:00 UTC is midnight local at UTC+1, yet the sun has not set.
		SunriseSunset summer = new SunriseSunset(80, 15, Date.from(Instant.parse("1990-06-21T23:00:00Z")), 1);
		assertNull(summer.getSunset());
		assertTrue(summer.isDaytime());
	}
}
