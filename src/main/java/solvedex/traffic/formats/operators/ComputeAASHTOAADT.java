package solvedex.traffic.formats.operators;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeMap;

/**
 * Computes the annual average daily traffic (AADT) and annual average weekday traffic (AAWT) of a
 * count. Each day's count is expanded to AADT with the factors of its month and day of week, and
 * the expanded days are averaged in the AASHTO manner: first by day of week within each month,
 * then over the months, then over the days of the week.
 */
public class ComputeAASHTOAADT {

	/**
	 * Inputs of the computation.
	 */
	public static class SELLERIOInputs {
		/**
		 * When false only days with all 24 hours are used. When true a day with some hours is used
		 * too, its count expanded by the share of the day that its hours carry.
		 */
		public boolean usePartialDays = false;
		/**
		 * the days of the week counted as weekdays, index 0 is Sunday
		 */
		public final boolean[] weekdays = { false, true, true, true, true, true, false };
		public AADT_ExpansionFactors factors = new AADT_ExpansionFactors();
	}

	/**
	 * The raw counts, by month and by day of week and hour, of the hours that went into the
	 * computation.
	 */
	public static class ContinuousMetrics {
		private final double[] rawByMonth = new double[12];
		/**
		 * Sums and numbers of hours are kept apart, so an hour's average is hourly /
		 * hoursInHourly.
		 */
		private final double[][] hourly = new double[7][24];
		private final int[][] hoursInHourly = new int[7][24];

		public double rawCountByMonth(int monthJanEq0) {
			return rawByMonth[monthJanEq0];
		}

		/**
		 * @param dayOfWeek0 0 for Sunday
		 * @return the sum of the counts of that hour on that day of the week
		 */
		public double hourlyProfile(int dayOfWeek0, int hour) {
			return hourly[dayOfWeek0][hour];
		}

		/**
		 * @return the number of hours summed in hourlyProfile
		 */
		public int hoursInHourlyProfile(int dayOfWeek0, int hour) {
			return hoursInHourly[dayOfWeek0][hour];
		}

		private void clear() {
			for (int m = 0; m < 12; m++) {
				rawByMonth[m] = 0;
			}
			for (int d = 0; d < 7; d++) {
				for (int h = 0; h < 24; h++) {
					hourly[d][h] = 0;
					hoursInHourly[d][h] = 0;
				}
			}
		}

		/**
		 * The share of an average day that the given hours carry: by the hourly profile of the day
		 * of the week when it has every hour, else by that of all days, else by the number of
		 * hours.
		 */
		private double shareOfDay(int dayOfWeek0, boolean[] hoursPresent) {
			double[] profile = new double[24];
			// Falls back from the day's own weekday profile to all days, and then to a plain hour
			// count. A profile is used only when every one of its 24 hours has data.
			if (!profile(new int[] { dayOfWeek0 }, profile) && !profile(new int[] { 0, 1, 2, 3, 4, 5, 6 }, profile)) {
				int n = 0;
				for (boolean p : hoursPresent) {
					n += p ? 1 : 0;
				}
				// E.g. 18 of 24 hours give 0.75.
				return n / 24.0;
			}
			double all = 0, present = 0;
			for (int h = 0; h < 24; h++) {
				all += profile[h];
				present += hoursPresent[h] ? profile[h] : 0;
			}
			// E.g. hours carrying 600 of a profile's 1000 give 0.6, so a partial count of 540
			// expands to 900.
			return all > 0 ? present / all : 0;
		}

		/**
		 * Sets the average count of each hour over the days of the week.
		 *
		 * @return false when an hour has no count
		 */
		private boolean profile(int[] daysOfWeek0, double[] result) {
			for (int h = 0; h < 24; h++) {
				double sum = 0;
				int n = 0;
				for (int d : daysOfWeek0) {
					sum += hourly[d][h];
					n += hoursInHourly[d][h];
				}
				if (n == 0) {
					return false;
				}
				result[h] = sum / n;
			}
			return true;
		}
	}

	/**
	 * Results of the computation.
	 */
	public static class ComputedOutputs {
		private double aadt;
		private double aawt;
		private double rawCountTotal;
		/**
		 * raw truck counts of the two directions, index 0 north or east bound; set by the caller
		 */
		public final double[] rawTrucks = new double[2];
		public final ContinuousMetrics continuousMetrics = new ContinuousMetrics();

		public double aadt() {
			return aadt;
		}

		public double aawt() {
			return aawt;
		}

		public double rawCountTotal() {
			return rawCountTotal;
		}

		public double rawTrucks() {
			return rawTrucks[0] + rawTrucks[1];
		}

		/**
		 * @return AADT times the share of trucks in the raw count
		 */
		public double aadtt() {
			return rawCountTotal > 0 ? aadt * rawTrucks() / rawCountTotal : 0;
		}
	}

	public final SELLERIOInputs sellerioInputs = new SELLERIOInputs();

	/**
	 * The counts of one day.
	 */
	private static class Day {
		int month;
		int dayOfWeek0;
		double total;
		final boolean[] hours = new boolean[24];
		int numberOfHours;
	}

	/**
	 * Computes AADT and AAWT from the hourly counts (both directions summed) into outputs, which
	 * are reset first except for the truck counts. Days, months and days of the week are those of
	 * the JVM's time zone, in which the counts' hour times are given.
	 */
	public void compute_AADT_AAWT(SELLERIOInputs inputs, DirectionalCounts counts, ComputedOutputs outputs) {
		// The truck counts are left as the caller set them, since aadtt() reads them.
		outputs.continuousMetrics.clear();
		outputs.rawCountTotal = 0;
		outputs.aadt = 0;
		outputs.aawt = 0;

		TreeMap<Long, Day> days = new TreeMap<Long, Day>();
		GregorianCalendar gc = new GregorianCalendar();
		for (DirectionalCounts.BiDirectionalHourlyCount hc : counts.hours()) {
			gc.setTimeInMillis(hc.time);
			int hour = gc.get(Calendar.HOUR_OF_DAY);
			// The hour is taken before the time is cut to midnight, which then keys the day.
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			Day day = days.get(gc.getTimeInMillis());
			if (day == null) {
				day = new Day();
				day.month = gc.get(Calendar.MONTH);
				// Calendar numbers Sunday as 1, so Sunday becomes 0.
				day.dayOfWeek0 = gc.get(Calendar.DAY_OF_WEEK) - 1;
				days.put(gc.getTimeInMillis(), day);
			}
			double count = hc.total();
			day.total += count;
			// A repeated hour adds to the total but counts once toward the 24 hours.
			if (!day.hours[hour]) {
				day.hours[hour] = true;
				day.numberOfHours++;
			}
			// The raw totals take every hour, including those of days left out below.
			outputs.rawCountTotal += count;
			outputs.continuousMetrics.rawByMonth[day.month] += count;
			outputs.continuousMetrics.hourly[day.dayOfWeek0][hour] += count;
			outputs.continuousMetrics.hoursInHourly[day.dayOfWeek0][hour]++;
		}

		// expanded daily counts, summed by day of week and month
		double[][] sum = new double[7][12];
		int[][] n = new int[7][12];
		for (Day day : days.values()) {
			if (day.numberOfHours == 0 || (day.numberOfHours < 24 && !inputs.usePartialDays)) {
				continue;
			}
			double dayTotal = day.total;
			if (day.numberOfHours < 24) {
				double share = outputs.continuousMetrics.shareOfDay(day.dayOfWeek0, day.hours);
				// A share of 0 comes from an all-zero profile; the day is skipped rather than
				// divided by zero.
				if (share <= 0) {
					continue;
				}
				dayTotal /= share;
			}
			// getFactor takes the day of week with Sunday as 1.
			double expanded = dayTotal
					* inputs.factors.getFactor(day.month, day.dayOfWeek0 + 1)
					* inputs.factors.getAxleCorrectionFactor(day.month);
			sum[day.dayOfWeek0][day.month] += expanded;
			n[day.dayOfWeek0][day.month]++;
		}

		double allDays = 0, weekDays = 0;
		int nAllDays = 0, nWeekDays = 0;
		for (int dow = 0; dow < 7; dow++) {
			double monthly = 0;
			int months = 0;
			for (int m = 0; m < 12; m++) {
				if (n[dow][m] > 0) {
					// Days are averaged within each month and day of week first, so each month
					// weighs the same whatever its number of days.
					monthly += sum[dow][m] / n[dow][m];
					months++;
				}
			}
			// A day of week with no usable day is left out of both averages instead of counting as
			// 0.
			if (months == 0) {
				continue;
			}
			double dowAverage = monthly / months;
			allDays += dowAverage;
			nAllDays++;
			if (inputs.weekdays[dow]) {
				weekDays += dowAverage;
				nWeekDays++;
			}
		}
		outputs.aadt = nAllDays > 0 ? allDays / nAllDays : 0;
		outputs.aawt = nWeekDays > 0 ? weekDays / nWeekDays : 0;
	}
}
