package solvedex.formats.reports;

import java.util.Calendar;
import java.util.GregorianCalendar;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TallyDurationEnum;

/**
 * An x axis of consecutive periods of time, such as the months of two years. Interval i starts i
 * periods after the start.
 */
public class AxisTimeData extends XAxisData {
	static final String TYPE = "time";

	public final TallyDurationEnum duration;
	public final long startTime;

	/**
	 * @param label null for none
	 */
	public AxisTimeData(TallyDurationEnum duration, long startTime, int numberOfIntervals, String label, DimensionScale scale) {
		super(label, numberOfIntervals, scale);
		this.duration = duration;
		this.startTime = startTime;
	}

	/**
	 * @return the start of interval i
	 */
	public long getIntervalStart(int i) {
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(startTime);
		switch (duration) {
		case month:
			// Months and years differ in length, so they are added on the calendar. Adding one
			// month to January 31 gives the last day of February.
			gc.add(Calendar.MONTH, i);
			break;
		case year:
			gc.add(Calendar.YEAR, i);
			break;
		default:
			// Every other duration steps by a fixed number of milliseconds.
			gc.setTimeInMillis(startTime + i * duration.getMSecs());
			break;
		}
		return gc.getTimeInMillis();
	}

	/**
	 * @return e.g. "2019-07" for months, "2019" for years, "2019-07-01" for days and
	 * "2019-07-01T10:15:00" for shorter periods
	 */
	@Override
	public String getIntervalLabel(int i) {
		long t = getIntervalStart(i);
		switch (duration) {
		case year:
			return Integer.toString(RawFmtUtils.getYear(t));
		case month:
			// The first 7 characters of yyyy-MM-dd keep yyyy-MM.
			return RawFmtUtils.ISO8601_DATEONLY_format(t).substring(0, 7);
		case day:
			return RawFmtUtils.ISO8601_DATEONLY_format(t);
		default:
			return RawFmtUtils.ISO8601_format(t);
		}
	}

	@Override
	String[] toFields() {
		// The order must match fromFields. No scale is written as an empty field.
		return new String[] { TYPE, duration.name(), Long.toString(startTime), Integer.toString(numberOfIntervals), label,
				scale == null ? "" : scale.name() };
	}

	static AxisTimeData fromFields(String[] f) {
		return new AxisTimeData(TallyDurationEnum.valueOf(f[1]), Long.parseLong(f[2]), Integer.parseInt(f[3]), f[4],
				f[5].isEmpty() ? null : DimensionScale.valueOf(f[5]));
	}
}
