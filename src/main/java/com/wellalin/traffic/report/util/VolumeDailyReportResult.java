package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Hourly volumes (and optionally daily counts by vehicle class) per location over a run of whole
 * days, read out day by day with per-location totals.
 * <p>
 * Stream format, tab separated: lines "locids", "dirs", "lanes" and "period" (from, days, start
 * class, number of classes, actual data hours), then for each day and location with data a line
 * "v day loc" with 24 hourly volumes (empty for an hour without data) and, when classes are kept,
 * a line "c day loc" with the class counts.
 */
public class VolumeDailyReportResult extends ReportResult {

	private static final String TAB = "\t";

	private int[] locids = new int[0];
	private String[] dirs = new String[0];
	private int[] lanes = new int[0];
	private long from;
	private int days;
	private int startClass;
	private int numClasses;

	/** [day][location index][hour] */
	private long[][][] volumes = new long[0][0][0];
	/** [day][location index][hour] */
	private boolean[][][] hasHour = new boolean[0][0][0];
	/** [day][location index][class] */
	private long[][][] classCounts = new long[0][0][0];

	public VolumeDailyReportResult() {
	}

	/**
	 * @param from midnight of the first day
	 * @param days the number of days
	 * @param numClasses the number of vehicle classes kept per day, from startClass; 0 for none
	 */
	public VolumeDailyReportResult(int[] locids, String[] dirs, int[] lanes, long from, int days, int startClass,
			int numClasses) {
		this.locids = locids;
		this.dirs = dirs;
		this.lanes = lanes;
		this.from = from;
		this.days = days;
		this.startClass = startClass;
		this.numClasses = numClasses;
		allocate();
	}

	/**
	 * Sizes every array from days, locids.length and numClasses and drops any data held, so locids
	 * and the period must be set first and no data added before.
	 */
	private void allocate() {
		volumes = new long[days][locids.length][24];
		hasHour = new boolean[days][locids.length][24];
		classCounts = new long[days][locids.length][numClasses];
	}

	/**
	 * Linear search; if an id repeats, the first index wins. An unknown id throws like an
	 * out-of-range day.
	 */
	private int indexOf(int locid) {
		for (int i = 0; i < locids.length; i++) {
			if (locids[i] == locid)
				return i;
		}
		throw new ArrayIndexOutOfBoundsException("location " + locid + " is not in the result");
	}

	/**
	 * Example: a dayStart 23 hours after from gives 23/24 ≈ 0.96, rounded to 1. A dayStart before
	 * from gives a negative index, which throws.
	 */
	private int dayIndex(long dayStart) {
		// rounded, so a day of 23 or 25 hours (daylight saving) keeps its index
		return (int) Math.round((double) (dayStart - from) / TimeUtils.MSEC_IN_DAY);
	}

	/**
	 * Adds a volume to an hour of a day of a location; the hour then counts as recorded, even for a
	 * count of 0. A day or location outside the result throws ArrayIndexOutOfBoundsException.
	 *
	 * @param dayStart the midnight of the day
	 */
	public void add(int locid, long dayStart, int hour, long count) {
		int d = dayIndex(dayStart);
		int l = indexOf(locid);
		volumes[d][l][hour] += count;
		hasHour[d][l][hour] = true;
	}

	/**
	 * Adds to the day's count of one vehicle class (numbered from the start class) of a location;
	 * a class outside the result throws ArrayIndexOutOfBoundsException.
	 */
	public void addVehClassCount(int locid, long dayStart, int hour, int vehClass, long count) {
		int d = dayIndex(dayStart);
		int l = indexOf(locid);
		// Classes are stored from the start class: with startClass 4, class 6 goes to index 2.
		classCounts[d][l][vehClass - startClass] += count;
		// A class count also marks its hour as recorded, so a day with only class counts still has
		// data.
		hasHour[d][l][hour] = true;
	}

	public int numberOfClasses() {
		return numClasses;
	}

	public int numberOfDays() {
		return days;
	}

	public VolumeDailyReportResultDayRec getDayRec(int day) {
		return new VolumeDailyReportResultDayRec(day);
	}

	public TotalLine getTotalLine() {
		return new TotalLine();
	}

	/**
	 * One location on one day.
	 */
	public static class DailyData {
		public final boolean hasData;
		public final int hoursRecorded;
		public final long volume;

		/**
		 * Volume sums all 24 hours; unrecorded hours hold 0, since add and readStream set a volume
		 * only together with its flag.
		 */
		private DailyData(long[] hourly, boolean[] has) {
			int hours = 0;
			long sum = 0;
			for (int h = 0; h < 24; h++) {
				if (has[h])
					hours++;
				sum += hourly[h];
			}
			hoursRecorded = hours;
			volume = sum;
			// Data depends on the flags, not on volume: a day of recorded zeros still has data.
			hasData = hours > 0;
		}
	}

	/**
	 * The hours of the morning (0 to 11) and afternoon (12 to 23) with the highest volume over all
	 * locations.
	 */
	public static class PeakHour {
		public int AMPeakHour;
		public long AMPeakValue;
		public int PMPeakHour;
		public long PMPeakValue;
	}

	public class VolumeDailyReportResultDayRec {
		public final Date date;
		public final PeakHour peakHour;
		private final int day;

		/**
		 * Hours are summed over all locations before the peaks are picked. The comparison is
		 * strict, so ties keep the earlier hour, and a day without volume gives hours 0 and 12.
		 */
		private VolumeDailyReportResultDayRec(int day) {
			this.day = day;
			GregorianCalendar cal = TimeUtils.newCalendar(from);
			// Adds calendar days, not 24-hour steps, so the date stays on its day across daylight
			// saving changes.
			cal.add(Calendar.DATE, day);
			this.date = cal.getTime();
			long[] hourly = new long[24];
			for (int l = 0; l < locids.length; l++)
				for (int h = 0; h < 24; h++)
					hourly[h] += volumes[day][l][h];
			peakHour = new PeakHour();
			peakHour.AMPeakHour = 0;
			peakHour.PMPeakHour = 12;
			for (int h = 0; h < 24; h++) {
				if (h < 12 && hourly[h] > hourly[peakHour.AMPeakHour])
					peakHour.AMPeakHour = h;
				if (h >= 12 && hourly[h] > hourly[peakHour.PMPeakHour])
					peakHour.PMPeakHour = h;
			}
			peakHour.AMPeakValue = hourly[peakHour.AMPeakHour];
			peakHour.PMPeakValue = hourly[peakHour.PMPeakHour];
		}

		public DailyData getDailyData(int locid) {
			int l = indexOf(locid);
			return new DailyData(volumes[day][l], hasHour[day][l]);
		}

		public long getVolForLocId(int locid) {
			return getDailyData(locid).volume;
		}

		public long totalVolume() {
			long result = 0;
			for (int l = 0; l < locids.length; l++)
				for (int h = 0; h < 24; h++)
					result += volumes[day][l][h];
			return result;
		}

		/**
		 * The share of the day's volume going in the direction of the first location, e.g. 0.55;
		 * 0 for a day without volume.
		 */
		public double dirSplit() {
			long total = totalVolume();
			if (total == 0 || locids.length == 0)
				return 0d;
			long first = 0;
			for (int l = 0; l < locids.length; l++) {
				// Locations whose direction equals the first location's count, with null matching
				// only null. Example: 550 of 1000 vehicles gives 0.55.
				if (dirs[l] == null ? dirs[0] == null : dirs[l].equals(dirs[0]))
					first += getVolForLocId(locids[l]);
			}
			return (double) first / total;
		}

		/**
		 * The fewest hours recorded by any location on the day.
		 */
		public int minHours() {
			// 24 is the most a day can have; with no locations the result is 0, not 24.
			int result = 24;
			for (int l = 0; l < locids.length; l++)
				result = Math.min(result, getDailyData(locids[l]).hoursRecorded);
			return locids.length > 0 ? result : 0;
		}
	}

	/**
	 * The totals of one location over all days.
	 */
	public class VolumeDailyReportResultSummary {
		public long totalVolume;
		private int daysRecording;

		private VolumeDailyReportResultSummary(int locid) {
			int l = indexOf(locid);
			for (int d = 0; d < days; d++) {
				// A day counts as recording when any hour of the location was recorded.
				DailyData data = new DailyData(volumes[d][l], hasHour[d][l]);
				totalVolume += data.volume;
				if (data.hasData)
					daysRecording++;
			}
		}

		public int countDaysRecording() {
			return daysRecording;
		}

		/**
		 * The average volume of the days with data; 0 when there are none.
		 */
		public double getADT() {
			// Example: 7000 vehicles over 7 recording days gives 1000.
			return daysRecording > 0 ? (double) totalVolume / daysRecording : 0d;
		}
	}

	public class TotalLine {
		private final VolumeDailyReportResultSummary[] cols;

		private TotalLine() {
			cols = new VolumeDailyReportResultSummary[locids.length];
			for (int l = 0; l < locids.length; l++)
				cols[l] = new VolumeDailyReportResultSummary(locids[l]);
		}

		public VolumeDailyReportResultSummary getColForLocId(int locid) {
			return cols[indexOf(locid)];
		}

		public long totalObs() {
			long result = 0;
			for (VolumeDailyReportResultSummary c : cols)
				result += c.totalVolume;
			return result;
		}

		/**
		 * The most days recorded by any location.
		 */
		public int totalDays() {
			int result = 0;
			for (VolumeDailyReportResultSummary c : cols)
				result = Math.max(result, c.countDaysRecording());
			return result;
		}

		public int minDaysAcrossLanes() {
			if (cols.length == 0)
				return 0;
			// Safe start for the minimum only because the empty case returned above.
			int result = Integer.MAX_VALUE;
			for (VolumeDailyReportResultSummary c : cols)
				result = Math.min(result, c.countDaysRecording());
			return result;
		}

		/**
		 * The ADT of the whole station: the sum of the ADTs of its locations.
		 */
		public double totalADT() {
			// Each ADT is over that location's own recording days, so locations with different
			// counts still add up: 1000 + 800 gives 1800.
			double result = 0;
			for (VolumeDailyReportResultSummary c : cols)
				result += c.getADT();
			return result;
		}
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintWriter out = new PrintWriter(os);
		out.print("locids");
		for (int id : locids)
			out.print(TAB + id);
		out.print(EOL);
		out.print("dirs");
		for (String dir : dirs)
			out.print(TAB + (dir != null ? dir : ""));
		out.print(EOL);
		out.print("lanes");
		for (int lane : lanes)
			out.print(TAB + lane);
		out.print(EOL);
		// The period line must follow locids, because reading it allocates the arrays from the
		// number of locations.
		out.print("period" + TAB + from + TAB + days + TAB + startClass + TAB + numClasses + TAB
				+ getActualDataHours() + EOL);
		for (int d = 0; d < days; d++) {
			for (int l = 0; l < locids.length; l++) {
				out.print("v" + TAB + d + TAB + l);
				for (int h = 0; h < 24; h++)
					out.print(TAB + (hasHour[d][l][h] ? Long.toString(volumes[d][l][h]) : ""));
				out.print(EOL);
				if (numClasses > 0) {
					out.print("c" + TAB + d + TAB + l);
					for (long n : classCounts[d][l])
						out.print(TAB + n);
					out.print(EOL);
				}
			}
		}
		out.flush();
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0)
				continue;
			// Limit -1 keeps trailing empty fields, so a line whose last hours are empty still has
			// all 24 hour fields.
			String[] f = line.split(TAB, -1);
			if (f[0].equals("locids")) {
				locids = new int[f.length - 1];
				for (int i = 0; i < locids.length; i++)
					locids[i] = Integer.parseInt(f[i + 1]);
			} else if (f[0].equals("dirs")) {
				dirs = new String[f.length - 1];
				for (int i = 0; i < dirs.length; i++)
					dirs[i] = f[i + 1].length() > 0 ? f[i + 1] : null;
			} else if (f[0].equals("lanes")) {
				lanes = new int[f.length - 1];
				for (int i = 0; i < lanes.length; i++)
					lanes[i] = Integer.parseInt(f[i + 1]);
			} else if (f[0].equals("period")) {
				// Lines "locids" and "period" must precede any "v" or "c" line: allocate clears
				// the arrays and sizes them from the locations read so far.
				from = Long.parseLong(f[1]);
				days = Integer.parseInt(f[2]);
				startClass = Integer.parseInt(f[3]);
				numClasses = Integer.parseInt(f[4]);
				setActualDataHours(Integer.parseInt(f[5]));
				allocate();
			} else if (f[0].equals("v")) {
				int d = Integer.parseInt(f[1]);
				int l = Integer.parseInt(f[2]);
				for (int h = 0; h < 24; h++) {
					// An empty field leaves the hour unrecorded.
					if (f[h + 3].length() > 0) {
						volumes[d][l][h] = Long.parseLong(f[h + 3]);
						hasHour[d][l][h] = true;
					}
				}
			} else if (f[0].equals("c")) {
				int d = Integer.parseInt(f[1]);
				int l = Integer.parseInt(f[2]);
				// Exactly numClasses fields are read; a shorter line throws.
				for (int c = 0; c < numClasses; c++)
					classCounts[d][l][c] = Long.parseLong(f[c + 3]);
			}
		}
	}
}
