package com.ixnovia.math.time;

import java.util.Date;

/**
 * Sunrise and sunset on the local day of a given time, by the sunrise/sunset algorithm of the
 * Almanac for Computers (U.S. Naval Observatory, 1990) with the official zenith of 90 degrees
 * 50 minutes (refraction and the sun's radius), good to about a minute.
 */
public class SunriseSunset {

	private static final double ZENITH = 90.0 + 50.0 / 60.0;
	private static final long MSEC_IN_HOUR = 3600000L;
	private static final long MSEC_IN_DAY = 24 * MSEC_IN_HOUR;

	private final Date time;
	private final Date sunrise;
	private final Date sunset;

	/**
	 * @param latitude degrees north
	 * @param longitude degrees east (0 to 360 is accepted as well as -180 to 180)
	 * @param time the moment whose local day is used, and that isDaytime tests
	 * @param timeZone offset of local time from UTC in hours, e.g. 10 for Sydney in winter
	 */
	public SunriseSunset(double latitude, double longitude, Date time, double timeZone) {
		this.time = time;
		// This brings any longitude into [-180, 180). For example, 350 becomes -10 and -190
		// becomes 170.
		double lng = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		// Hours are turned into milliseconds. For example, 5.5 becomes 19800000.
		long offset = Math.round(timeZone * MSEC_IN_HOUR);
		// local midnight of the local day that holds the time, as a UTC instant
		long localMidnight = Math.floorDiv(time.getTime() + offset, MSEC_IN_DAY) * MSEC_IN_DAY - offset;
		// Adding the offset back makes the UTC calendar read the local date.
		int dayOfYear = dayOfYear(localMidnight + offset);

		double riseUT = eventUT(dayOfYear, latitude, lng, true);
		double setUT = eventUT(dayOfYear, latitude, lng, false);
		// Both events missing means either polar night or midnight sun. neverSets tells them
		// apart.
		if (Double.isNaN(riseUT) && Double.isNaN(setUT) && neverSets(dayOfYear, latitude, lng)) {
			// midnight sun: up from the start of the day and never setting
			sunrise = new Date(localMidnight);
			sunset = null;
		} else {
			sunrise = toDate(riseUT, localMidnight, offset);
			Date set = toDate(setUT, localMidnight, offset);
			if (sunrise != null && set != null && set.before(sunrise)) {
				// sunset just after local midnight ends this day's daylight
				set = new Date(set.getTime() + MSEC_IN_DAY);
			}
			sunset = set;
		}
	}

	/** Sunrise on the local day, or null when the sun does not rise (polar night). */
	public Date getSunrise() {
		return sunrise;
	}

	/**
	 * Sunset ending the local day's daylight (possibly just after local midnight), or null when
	 * the sun does not set that day (polar night too).
	 */
	public Date getSunset() {
		return sunset;
	}

	/** Whether the time is at or after sunrise and before sunset. */
	public boolean isDaytime() {
		if (sunrise == null) {
			return false;
		}
		// A null sunset means no end, so once the sun has risen the rest of the day counts as
		// daytime.
		return !time.before(sunrise) && (sunset == null || time.before(sunset));
	}

	/**
	 * A NaN event becomes null.
	 */
	private static Date toDate(double ut, long localMidnight, long offset) {
		if (Double.isNaN(ut)) {
			return null;
		}
		// the event in local hours, within the local day
		double local = ut + offset / (double) MSEC_IN_HOUR;
		// The local hour is wrapped into [0, 24). For example, UT 22 with offset 10 gives 32,
		// which is taken as 08:00 local.
		local = ((local % 24.0) + 24.0) % 24.0;
		return new Date(localMidnight + Math.round(local * MSEC_IN_HOUR));
	}

	private static int dayOfYear(long localTime) {
		java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(localTime);
		return c.get(java.util.Calendar.DAY_OF_YEAR);
	}

	/** cos of the hour angle at the event; above 1 the sun stays down, below -1 it stays up. */
	private static double cosHourAngle(double t, double latitude) {
		// This is the sun's mean anomaly in degrees, t days into the year.
		double m = 0.9856 * t - 3.289;
		double l = norm360(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634);
		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));
		return (cos(ZENITH) - sinDec * sin(latitude)) / (cosDec * cos(latitude));
	}

	private static boolean neverSets(int dayOfYear, double latitude, double longitude) {
		// The test uses the hour angle only at the approximate sunset time, 18:00 local.
		double t = dayOfYear + ((18 - longitude / 15.0) / 24.0);
		return cosHourAngle(t, latitude) < -1;
	}

	/** The event time in UT hours [0, 24), or NaN when it does not happen that day. */
	private static double eventUT(int dayOfYear, double latitude, double longitude, boolean rise) {
		double lngHour = longitude / 15.0;
		// The approximate event time is 06:00 local for a rise and 18:00 local for a set, as a
		// fractional day of the year.
		double t = dayOfYear + (((rise ? 6 : 18) - lngHour) / 24.0);
		double m = 0.9856 * t - 3.289;
		double l = norm360(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634);
		double ra = norm360(Math.toDegrees(Math.atan(0.91764 * tan(l))));
		// atan gives (-90, 90), so ra is moved into the same 90-degree quadrant as l.
		ra += Math.floor(l / 90.0) * 90.0 - Math.floor(ra / 90.0) * 90.0;
		// Degrees become hours, at 15 degrees an hour.
		ra /= 15.0;
		double cosH = cosHourAngle(t, latitude);
		// acos has no value outside [-1, 1]. Above 1 the sun stays down all day, below -1 it stays
		// up.
		if (cosH > 1 || cosH < -1) {
			return Double.NaN;
		}
		double h = Math.toDegrees(Math.acos(cosH));
		// For a rise the hour angle is taken from 360, putting it before local noon.
		h = (rise ? 360.0 - h : h) / 15.0;
		double localMeanTime = h + ra - 0.06571 * t - 6.622;
		// Longitude hours are subtracted to give UT, then wrapped into [0, 24).
		return ((localMeanTime - lngHour) % 24.0 + 24.0) % 24.0;
	}

	private static double norm360(double degrees) {
		return ((degrees % 360.0) + 360.0) % 360.0;
	}

	private static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	private static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}

	private static double tan(double degrees) {
		return Math.tan(Math.toRadians(degrees));
	}
}
