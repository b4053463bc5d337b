package solvedex.traffic.formats;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Text and time helpers shared by the traffic data formats.
 * <p>
 * Traffic data times are local wall-clock times held as if they were UTC, so every calendar and
 * date format made here works in GMT, with no time zone or daylight saving offset.
 */
public final class RawFmtUtils {

	private static final long MSEC_IN_SECOND = 1000L;
	private static final long MSEC_IN_MINUTE = 60 * MSEC_IN_SECOND;
	public static final long MSEC_IN_HOUR = 60 * MSEC_IN_MINUTE;
	private static final long MSEC_IN_DAY = 24 * MSEC_IN_HOUR;

	/**
	 * An offset of 0 with no daylight saving rules never shifts a time, so wall-clock times held
	 * as UTC read back unchanged in every season.
	 */
	private static final TimeZone GMT = new SimpleTimeZone(0, "GMT");

	/** One decimal, e.g. 12.5 */
	public static final DecimalFormat df1 = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

	/** Three decimals, e.g. 12.500 */
	public static final DecimalFormat df3 = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));

	private RawFmtUtils() {
	}

	/**
	 * A value with the given number of decimals, rounded half up, e.g. 2.5 with 0 decimals is "3".
	 */
	public static String formatDecimals(double value, int decimals) {
		// BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 with 2
		// decimals gives "2.68", not the "2.67" the binary value would round to. toPlainString
		// never writes an exponent, so 1000 with 0 decimals is "1000", not "1E+3".
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	// SPLITTING

	/**
	 * Splits on every separator and keeps empty fields, so "a,,b," gives "a", "", "b" and "".
	 * Fields are not trimmed.
	 */
	public static String[] split(String value, char separator) {
		List<String> result = new ArrayList<String>();
		int start = 0;
		int pos;
		// Each search starts just past the last separator, so two separators in a row give an
		// empty field between them.
		while ((pos = value.indexOf(separator, start)) >= 0) {
			result.add(value.substring(start, pos));
			start = pos + 1;
		}
		// The text after the last separator is always added. A trailing separator gives a last
		// empty field, text with no separator gives itself, and "" gives one empty field.
		result.add(value.substring(start));
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Splits like {@link #split(String, char)} and parses each trimmed field as an integer; a
	 * field that is not an integer throws NumberFormatException.
	 */
	public static int[] splitInt(String value, char separator) {
		String[] fields = split(value, separator);
		int[] result = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// An empty field, as from "1,,2" or a trailing separator, throws
			// NumberFormatException.
			result[i] = Integer.parseInt(fields[i].trim());
		}
		return result;
	}

	/**
	 * Splits like {@link #split(String, char)} and parses each trimmed field as a double.
	 */
	public static double[] splitDouble(String value, char separator) {
		String[] fields = split(value, separator);
		double[] result = new double[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// As in splitInt, an empty field throws NumberFormatException.
			result[i] = Double.parseDouble(fields[i].trim());
		}
		return result;
	}

	// CALENDARS

	public static GregorianCalendar newGregorianCalendar() {
		return newGregorianCalendar(System.currentTimeMillis());
	}

	public static GregorianCalendar newGregorianCalendar(long time) {
		GregorianCalendar result = new GregorianCalendar(GMT, Locale.US);
		result.setTimeInMillis(time);
		return result;
	}

	/**
	 * @param monthJanEq0 the month, January is 0
	 * @return midnight at the start of the day
	 */
	public static GregorianCalendar newGregorianCalendar(int year, int monthJanEq0, int day) {
		return newGregorianCalendar(year, monthJanEq0, day, 0);
	}

	/**
	 * @param monthJanEq0 the month, January is 0
	 * @return the start of the hour; minutes, seconds and milliseconds are 0
	 */
	public static GregorianCalendar newGregorianCalendar(int year, int monthJanEq0, int day, int hour) {
		// Starting from the epoch means no field is left over from the current time. The calendar
		// is lenient, so month 12 or day 32 roll into the next year or month instead of throwing.
		GregorianCalendar result = newGregorianCalendar(0L);
		result.set(year, monthJanEq0, day, hour, 0, 0);
		result.set(Calendar.MILLISECOND, 0);
		// Reading the time makes the calendar work out its fields from the values just set. Later
		// get and set calls then see normalised fields, e.g. day 32 of January is February 1. The
		// same call follows each set in the trim methods.
		result.getTimeInMillis();
		return result;
	}

	/**
	 * @return a format that reads and writes in GMT
	 */
	public static SimpleDateFormat simpleDateFormat(String pattern) {
		SimpleDateFormat result = new SimpleDateFormat(pattern, Locale.US);
		result.setTimeZone(GMT);
		return result;
	}

	/** @return the start of the month holding the time */
	public static GregorianCalendar trimMonth(long time) {
		GregorianCalendar result = trimDay(time);
		// trimDay has already set midnight, so only the day needs to change.
		result.set(Calendar.DAY_OF_MONTH, 1);
		result.getTimeInMillis();
		return result;
	}

	/** @return midnight at the start of the day holding the time */
	public static GregorianCalendar trimDay(long time) {
		GregorianCalendar result = trimHour(time);
		result.set(Calendar.HOUR_OF_DAY, 0);
		result.getTimeInMillis();
		return result;
	}

	/** The calendar itself is trimmed and returned. */
	public static GregorianCalendar trimDay(GregorianCalendar value) {
		trimHour(value);
		value.set(Calendar.HOUR_OF_DAY, 0);
		value.getTimeInMillis();
		return value;
	}

	/** @return the start of the hour holding the time */
	public static GregorianCalendar trimHour(long time) {
		return trimHour(newGregorianCalendar(time));
	}

	/** The calendar itself is trimmed and returned. */
	public static GregorianCalendar trimHour(GregorianCalendar value) {
		value.set(Calendar.MINUTE, 0);
		value.set(Calendar.SECOND, 0);
		value.set(Calendar.MILLISECOND, 0);
		value.getTimeInMillis();
		return value;
	}

	public static int getYear(long time) {
		return newGregorianCalendar(time).get(Calendar.YEAR);
	}

	/** @return the hour of the day, 0 to 23 */
	public static int getHour(long time) {
		return newGregorianCalendar(time).get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Counts the midnights crossed from one time to the other, so 23:00 to 01:00 the next day is
	 * one day; negative when to is before from.
	 */
	public static int daysDifference(long from, long to) {
		// Trimming both times to midnight first makes the hours within a day drop out of the
		// count.
		long f = trimDay(from).getTimeInMillis();
		long t = trimDay(to).getTimeInMillis();
		// Midnights in GMT are always exactly a day apart, so the quotient is whole. For example,
		// 23:00 to 01:00 the next day trims to two midnights 86400000 ms apart, which is 1.
		return (int) Math.round((t - f) / (double) MSEC_IN_DAY);
	}

	// ISO 8601

	/** yyyy-MM-dd */
	public static SimpleDateFormat ISO8601_DATEONLY() {
		return simpleDateFormat("yyyy-MM-dd");
	}

	/** HH:mm:ss */
	public static SimpleDateFormat ISO8601_TIMEONLY() {
		return simpleDateFormat("HH:mm:ss");
	}

	/** yyyy-MM-dd'T'HH:mm:ss */
	private static SimpleDateFormat ISO8601() {
		return simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	/** yyyy-MM-dd'T'HH:mm:ss.SSS */
	public static SimpleDateFormat ISO8601_MSECS() {
		return simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	}

	/** e.g. 2012-03-01 */
	public static String ISO8601_DATEONLY_format(long time) {
		return ISO8601_DATEONLY().format(time);
	}

	/** e.g. 2012-03-01T13:05:00 */
	public static String ISO8601_format(long time) {
		return ISO8601().format(time);
	}

	/** e.g. 2012-03-01T13:05:00.250 */
	public static String ISO8601_MSECS_format(long time) {
		return ISO8601_MSECS().format(time);
	}

	/**
	 * Reads a date-time of up to 23 characters laid out as yyyy?MM?dd?HH?mm?ss?SSS, whatever the
	 * separators are: "2013-04-10T07:23:54.120", "2013/04/10 07:23:54" and "2013/04/10" all
	 * parse. The time fields may be left off from the right; a missing field is 0.
	 *
	 * @throws IllegalArgumentException when the text is shorter than a date or a field is not a
	 *         number
	 */
	public static long parseUniversalDateTime23(String value) {
		String v = value.trim();
		// Only the length is checked. The characters at positions 4, 7, 10, 13 and 16 may be
		// anything.
		if (v.length() < 10) {
			throw new IllegalArgumentException("Not a date: " + value);
		}
		try {
			int year = Integer.parseInt(v.substring(0, 4));
			int month = Integer.parseInt(v.substring(5, 7));
			int day = Integer.parseInt(v.substring(8, 10));
			// A field cut short reads as 0, so "2013-04-10 7" gives hour 0, not 7.
			int hour = field(v, 11, 13);
			GregorianCalendar gc = newGregorianCalendar(year, month - 1, day, hour);
			gc.set(Calendar.MINUTE, field(v, 14, 16));
			gc.set(Calendar.SECOND, field(v, 17, 19));
			// The fraction is read only when at least one digit follows the separator at position
			// 19. A bare trailing separator is ignored.
			if (v.length() > 20) {
				// Digits after the third are dropped, not rounded.
				String msecs = (v.length() >= 23) ? v.substring(20, 23) : v.substring(20);
				// A shorter fraction is tenths or hundredths: ".5" is 500 ms.
				while (msecs.length() < 3) {
					msecs += "0";
				}
				gc.set(Calendar.MILLISECOND, Integer.parseInt(msecs));
			}
			// The calendar is lenient, so out-of-range values such as month 13 roll over instead
			// of throwing.
			return gc.getTimeInMillis();
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Not a date: " + value, ex);
		}
	}

	/**
	 * Returns 0 when the text ends before the field does. The separator before the field is never
	 * checked.
	 */
	private static int field(String value, int from, int to) {
		if (value.length() < to) {
			return 0;
		}
		return Integer.parseInt(value.substring(from, to));
	}

	// HOURS AND MINUTES

	/**
	 * A time of day in hours and minutes.
	 */
	public static class HM {
		public final int hour;
		public final int minute;

		public HM(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
		}

		/** @return e.g. "07:30" */
		public String toHHmm() {
			return (hour < 10 ? "0" : "") + hour + ':' + (minute < 10 ? "0" : "") + minute;
		}

		@Override
		public String toString() {
			return toHHmm();
		}
	}

	/**
	 * A time in the week: a day count from the first day, and the hour and minute in that day.
	 */
	public static class DOWHourMin extends HM {
		/** 0 for the first day */
		public final int day;

		public DOWHourMin(int day, int hour, int minute) {
			super(hour, minute);
			this.day = day;
		}

		/**
		 * @param minutes minutes from midnight of the first day, e.g. 450 gives day 0 07:30, 1500
		 *            gives day 1 01:00
		 */
		public static DOWHourMin createFromMinutes(int minutes) {
			// Only non-negative minutes give fields in range. With integer division, -30 gives day
			// 0, hour 0, minute -30.
			int day = minutes / (24 * 60);
			int inDay = minutes - day * 24 * 60;
			return new DOWHourMin(day, inDay / 60, inDay % 60);
		}
	}
}
