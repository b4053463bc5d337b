package solvedex.traffic.formats;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The period that each tally of a file covers (the TD header record). Periods within an hour are
 * numbered from 1 in each hour: with 15 minute tallies, 10:30 to 10:45 is sub-period 3 of the hour
 * at 10:00.
 */
public enum TallyDurationEnum implements IdDesc {
	/** no tallies */
	off(0, "No tallies"),
	m15(15, "15 minutes"),
	hr(60, "Hourly"),
	day(24 * 60, "Daily"),
	/** calendar months; the length varies, so no minutes are given */
	month(0, "Monthly"),
	/** calendar years; the length varies, so no minutes are given */
	year(0, "Annual");

	/** the length in minutes; 0 for off, month and year */
	public final int minutes;
	private final String description;

	private TallyDurationEnum(int minutes, String description) {
		this.minutes = minutes;
		this.description = description;
	}

	@Override
	public String getId() {
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** @return the length in milliseconds; 0 for off, month and year */
	public long getMSecs() {
		// This is long arithmetic, so day gives 86,400,000 with no int overflow.
		return minutes * 60000L;
	}

	/** @return true for periods shorter than an hour */
	public boolean isSubHour() {
		return minutes > 0 && minutes < 60;
	}

	/** @return how many periods make an hour: 4 for m15, 1 for hr, 0 for longer or no periods */
	public int periodsPerHour() {
		// The minutes > 0 test keeps off, month and year from dividing by zero. m15 gives 60/15 =
		// 4, and day (1440 > 60) gives 0.
		return (minutes > 0 && minutes <= 60) ? 60 / minutes : 0;
	}

	/**
	 * @param minute the minute in the hour, 0 to 59
	 * @return the sub-period holding the minute, from 1; 0 (the whole hour) when the periods are
	 *         not shorter than an hour
	 */
	public int getHourlySubPeriod(int minute) {
		// Minute 37 with m15 gives 37/15 + 1 = 3, the 10:30 to 10:45 period.
		return isSubHour() ? minute / minutes + 1 : 0;
	}

	/**
	 * Moves the calendar back to the start of the period holding it, e.g. 10:37 to 10:30 for m15
	 * and to the first of the month for month. Off leaves it unchanged.
	 */
	public void trim(GregorianCalendar value) {
		switch (this) {
		case off:
			return;
		case m15:
			// Integer division rounds down to the period start: 37/15*15 = 30.
			value.set(Calendar.MINUTE, value.get(Calendar.MINUTE) / minutes * minutes);
			value.set(Calendar.SECOND, 0);
			value.set(Calendar.MILLISECOND, 0);
			break;
		case hr:
			RawFmtUtils.trimHour(value);
			break;
		case day:
			RawFmtUtils.trimDay(value);
			break;
		case month:
			RawFmtUtils.trimDay(value);
			// Month and year first go to midnight, then to the first day of their period.
			value.set(Calendar.DAY_OF_MONTH, 1);
			break;
		case year:
			RawFmtUtils.trimDay(value);
			value.set(Calendar.DAY_OF_YEAR, 1);
			break;
		}
		// Calendar resolves set() calls lazily. Reading the time here makes the calendar recompute
		// its fields now, so later set or add calls start from the trimmed time.
		value.getTimeInMillis();
	}

	/**
	 * @return a calendar at the start of the period holding the time (see trim(GregorianCalendar))
	 */
	public GregorianCalendar trim(long time) {
		GregorianCalendar result = RawFmtUtils.newGregorianCalendar(time);
		trim(result);
		return result;
	}

	/**
	 * @return the end of the period that starts at the time
	 */
	long getEnd(long start) {
		switch (this) {
		// Month and year vary in length and getMSecs() is 0 for them, so the calendar adds one
		// unit instead. For off, the default branch returns start unchanged.
		case month: {
			GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(start);
			gc.add(Calendar.MONTH, 1);
			return gc.getTimeInMillis();
		}
		case year: {
			GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(start);
			gc.add(Calendar.YEAR, 1);
			return gc.getTimeInMillis();
		}
		default:
			return start + getMSecs();
		}
	}

	/**
	 * @param minutes the length of a period; 0 for no tallies
	 * @throws GCTrafficFormatException when no duration has that length
	 */
	public static TallyDurationEnum fromMinutes(int minutes) throws GCTrafficFormatException {
		// Month and year also have 0 minutes. This check makes 0 always mean off, and month and
		// year are never returned here.
		if (minutes == 0) {
			return off;
		}
		for (TallyDurationEnum td : values()) {
			if (td.minutes == minutes) {
				return td;
			}
		}
		// Lengths such as 30 or 45 minutes have no duration and throw.
		throw new GCTrafficFormatException("No tally duration of " + minutes + " minutes");
	}

	/**
	 * @param periods the number of periods in a day, e.g. 96 for m15 and 24 for hr
	 * @throws GCTrafficFormatException when no duration divides the day that way
	 */
	public static TallyDurationEnum fromPeriodsPerDay(int periods) throws GCTrafficFormatException {
		// The check guards against dividing by zero. 96 periods gives 1440/96 = 15 (m15), and 1
		// gives day. 7 does not divide 1440 and throws here; 48 gives 30 minutes and throws in
		// fromMinutes.
		if (periods <= 0 || (24 * 60) % periods != 0) {
			throw new GCTrafficFormatException("No tally duration of " + periods + " periods a day");
		}
		return fromMinutes(24 * 60 / periods);
	}

	/**
	 * Reads a duration given by its ID ("hr") or by its minutes ("60").
	 *
	 * @throws IllegalArgumentException when the text names no duration
	 */
	public static TallyDurationEnum fromString(String value) {
		// A null text throws NullPointerException here.
		String v = value.trim();
		try {
			// Numbers are tried first: "60" gives hr. "hr" fails to parse and is then looked up by
			// name.
			return fromMinutes(Integer.parseInt(v));
		} catch (NumberFormatException ex) {
			// An unknown name makes valueOf throw IllegalArgumentException.
			return valueOf(v);
		} catch (GCTrafficFormatException ex) {
			// A number with no matching duration is rethrown as IllegalArgumentException, so
			// callers see one exception type.
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}
}
