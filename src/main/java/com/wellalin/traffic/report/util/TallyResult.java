package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.math.HistogramCategory;
import com.ixnovia.math.TimeSeries;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.GregorianCalendar;

/**
 * Tallied values over a run of days, each day divided into a fixed number of equal periods (24
 * for hours, 96 for 15 minutes), held as a time series of one histogram per day. A period holds a
 * result once anything has been added to it, even a count of 0.
 * <p>
 * Stream format, tab separated: a line "tally" with from, to, days, periods per day, min and max
 * (NaN when not set), then a line "day" per day with its index and one field per period, empty for
 * a period without a result.
 */
public abstract class TallyResult extends ReportResult implements XMLReportResult {

	private static final String TAB = "\t";

	protected final GregorianCalendar gc = TimeUtils.newCalendar();

	protected TallySeries ts;

	private int periods;

	private double min = Double.NaN;
	private double max = Double.NaN;

	/**
	 * One histogram per day, of one bin per period, so bin p of category d holds period p of day d.
	 */
	protected static class TallySeries extends TimeSeries {
		private static final long serialVersionUID = 1L;

		private TallySeries(long from, long to, int periods) {
			super(from, to, 1, 0, periods, 1);
		}

		/**
		 * Adds count to the period of the day of the time; a time outside the series throws
		 * IndexOutOfBoundsException.
		 */
		public void add(long time, double period, int count) {
			getCategoryAt(time).add(period, count);
		}
	}

	/**
	 * Covers the days from the day of from up to to (a part day counting as a day), each divided
	 * into periodsPerDay periods; all periods start without a result.
	 */
	public void set(long from, long to, int periodsPerDay) throws Exception {
		setFromTime(from);
		setToTime(to);
		// The number of periods is kept beside the series; add divides the day by it.
		periods = periodsPerDay;
		ts = new TallySeries(from, to, periodsPerDay);
	}

	public boolean isSet() {
		return ts != null;
	}

	public int getDays() {
		// ts is null until set or read, so this and the methods using it throw
		// NullPointerException before then; isSet tells.
		return ts.numberOfCategories();
	}

	/**
	 * The number of periods in a day.
	 */
	public int getSubPeriods() {
		return periods;
	}

	/**
	 * The days as histograms of their periods; each knows its period of time.
	 */
	public TimeSeries getTimeSeries_DontCallMe() {
		return ts;
	}

	public HistogramCategory get(int day, int period) {
		return ts.getCategory(day).getCategory(period);
	}

	/**
	 * The counts of the periods of a day; all 0 for a day outside the result, such as the days
	 * before the first one in a calendar week.
	 */
	public long[] get(int day) {
		long[] result = new long[periods];
		// Out-of-range days give zeros, so callers can step through whole calendar weeks past
		// either end.
		if (day < 0 || day >= getDays())
			return result;
		for (int p = 0; p < periods; p++)
			result[p] = get(day, p).getNumber();
		return result;
	}

	/**
	 * False for a day outside the result.
	 */
	public boolean hasResult(int day, int period) {
		if (day < 0 || day >= getDays())
			return false;
		return get(day, period).hasValue();
	}

	public void add(int day, int period, int number) {
		ts.getCategory(day).add(period, number);
	}

	/**
	 * Adds the named property of the tally (its vehicle count when the name is null) to the
	 * tally's period.
	 */
	public void add(WimnetTally tally, String property) {
		add(tally, property != null ? new String[] { property } : null);
	}

	/**
	 * Adds the sum of the named properties of the tally (its vehicle count when none are named) to
	 * the period the tally starts in.
	 */
	public void add(WimnetTally tally, String[] properties) {
		long value = 0;
		// An empty array counts like null: the tally's vehicle count is used.
		if (properties == null || properties.length == 0) {
			value = tally.getVehCount();
		} else {
			for (String p : properties)
				value += Math.round(tally.getProperty(p, 0d));
		}
		// The period is found from the start minute. With 96 periods a period is 1440 / 96 = 15
		// minutes, so a tally at 13:45 (minute 825) goes to period 55. periods must divide 1440
		// evenly, or the last minutes of the day give an index of periods or above.
		int minuteOfDay = tally.getHour() * 60 + tally.getSubPeriodStartMinute();
		ts.add(tally.getTime(), minuteOfDay / (24 * 60 / periods), (int) value);
	}

	/**
	 * The sum of the periods of a day.
	 */
	public double sumValuesInDay(int day) {
		return ts.getCategory(day).getTotal();
	}

	/**
	 * The number of periods of the day that hold a result.
	 */
	public int countValuesInDay(int day) {
		int result = 0;
		for (int p = 0; p < periods; p++)
			if (hasResult(day, p))
				result++;
		return result;
	}

	/**
	 * The average daily total of the complete days (every period with a result); 0 when no day is
	 * complete.
	 */
	public double getADT() {
		double sum = 0;
		int days = 0;
		for (int d = 0; d < getDays(); d++) {
			// A day missing even one period is left out of both sum and count. Periods holding a
			// result of 0 still make a day complete.
			if (countValuesInDay(d) == periods) {
				sum += sumValuesInDay(d);
				days++;
			}
		}
		return days > 0 ? sum / days : 0d;
	}

	/**
	 * The highest daily total.
	 */
	public double getMaxDay() {
		// Starting at 0, the result is never negative, and it is 0 when there are no days.
		double result = 0;
		for (int d = 0; d < getDays(); d++)
			result = Math.max(result, sumValuesInDay(d));
		return result;
	}

	/**
	 * The set maximum, or else the highest period with a result (-infinity when none has).
	 */
	public double getMax() {
		// NaN means not set, so setMax(Double.NaN) goes back to computing the maximum.
		if (!Double.isNaN(max))
			return max;
		double result = Double.NEGATIVE_INFINITY;
		for (int d = 0; d < getDays(); d++)
			for (int p = 0; p < periods; p++)
				if (hasResult(d, p))
					result = Math.max(result, get(d, p).getNumber());
		return result;
	}

	public void setMax(double value) {
		max = value;
	}

	/**
	 * The set minimum, or else the lowest period with a result (+infinity when none has).
	 */
	public double getMin() {
		if (!Double.isNaN(min))
			return min;
		double result = Double.POSITIVE_INFINITY;
		for (int d = 0; d < getDays(); d++)
			for (int p = 0; p < periods; p++)
				if (hasResult(d, p))
					result = Math.min(result, get(d, p).getNumber());
		return result;
	}

	public void setMin(double value) {
		min = value;
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintWriter out = new PrintWriter(os);
		write(out, EOL);
		out.flush();
	}

	void write(PrintWriter out, String EOL) {
		// min and max are written as set, NaN when not set, so reading restores "not set" rather
		// than a computed value.
		out.print("tally" + TAB + getFromTime() + TAB + getToTime() + TAB + getDays() + TAB + getSubPeriods() + TAB
				+ min + TAB + max + EOL);
		for (int d = 0; d < getDays(); d++) {
			out.print("day" + TAB + d);
			for (int p = 0; p < periods; p++)
				out.print(TAB + (hasResult(d, p) ? Long.toString(get(d, p).getNumber()) : ""));
			out.print(EOL);
		}
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		read(new BufferedReader(new InputStreamReader(in)));
	}

	/**
	 * Reads the header line and as many day lines as it gives days.
	 */
	void read(BufferedReader reader) throws Exception {
		// The limit -1 keeps trailing empty fields. Without it, a line ending in periods without a
		// result would be short, and v[p + 2] would throw.
		String[] f = reader.readLine().split(TAB, -1);
		setFromTime(Long.parseLong(f[1]));
		setToTime(Long.parseLong(f[2]));
		int days = Integer.parseInt(f[3]);
		periods = Integer.parseInt(f[4]);
		// The series is rebuilt as days whole days from the from time rather than from the stored
		// to time, so it holds exactly the days written. For example, 3 days cover from to from +
		// 3 * MSEC_IN_DAY.
		ts = new TallySeries(getFromTime(), getFromTime() + days * TimeUtils.MSEC_IN_DAY, periods);
		min = Double.parseDouble(f[5]);
		max = Double.parseDouble(f[6]);
		for (int d = 0; d < days; d++) {
			// Day lines are taken in order; their index field v[1] is not read. Period values
			// start at field 2.
			String[] v = reader.readLine().split(TAB, -1);
			for (int p = 0; p < periods; p++) {
				// Adding even 0 gives the period a result, restoring what the writer marked.
				if (v[p + 2].length() > 0)
					add(d, p, Integer.parseInt(v[p + 2]));
			}
		}
	}
}
