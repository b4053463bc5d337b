package solvedex.formats.reports.algorithms;

import java.util.Arrays;

import solvedex.formats.units.EnumSpeedUnit;

/**
 * The distribution of the speeds of a set of vehicles, kept in full so that any percentile can be
 * read, and the parts of the vehicles over the speed limit.
 */
public class FullSpeedDistribution {

	/**
	 * The parts of the vehicles over a speed limit given in one unit: the limit is taken to the
	 * nearest whole unit, as limits are posted, e.g. 100 km/h is 62 mph.
	 */
	public class OverLimits {
		private final EnumSpeedUnit unit;

		private OverLimits(EnumSpeedUnit unit) {
			this.unit = unit;
		}

		/**
		 * @return the limit in this unit, a whole number
		 */
		private double limit() {
			// e.g. 100 km/h is 62.137 mph, rounded to 62.
			return Math.rint(unit.toNative(speedLimitKph));
		}

		/**
		 * @return the part of the vehicles, 0 to 1, faster than the limit; 0 without a limit or
		 * vehicles
		 */
		public double getFractionOverLimit() {
			return getFractionOverLimit(0);
		}

		/**
		 * @param over how many units over the limit, e.g. 10 for 10 km/h over
		 */
		public double getFractionOverLimit(int over) {
			if (speedLimitKph <= 0) {
				return 0;
			}
			// The offset is added in this unit before converting back: 62 mph + 10 is 72 mph,
			// about 115.9 km/h.
			return fractionFaster(unit.toMetric(limit() + over));
		}
	}

	/** the speed limit; 0 when not known */
	public double speedLimitKph;
	public final OverLimits overLimitsKph = new OverLimits(EnumSpeedUnit.kph);
	public final OverLimits overLimitsMph = new OverLimits(EnumSpeedUnit.mph);

	/**
	 * Only the first n entries are speeds; the array doubles in size when full.
	 */
	private double[] speedsKph = new double[64];
	private int n = 0;
	private boolean sorted = true;

	public void add(double speedKph) {
		if (n == speedsKph.length) {
			speedsKph = Arrays.copyOf(speedsKph, n * 2);
		}
		speedsKph[n++] = speedKph;
		// Any add may break the order, so the next percentile or fraction sorts again.
		sorted = false;
	}

	public int numberOfObservations() {
		return n;
	}

	/**
	 * @return the mean speed in km/h, null without vehicles
	 */
	public Number getMean() {
		if (n == 0) {
			return null;
		}
		double sum = 0;
		for (int i = 0; i < n; i++) {
			sum += speedsKph[i];
		}
		return sum / n;
	}

	/**
	 * @return the median speed in km/h, null without vehicles
	 */
	public Number getMedian() {
		return getPercentile(0.5);
	}

	/**
	 * @param fraction e.g. 0.85 for the speed 85% of the vehicles do not pass
	 * @return the speed in km/h, interpolated between the two nearest vehicles; null without
	 * vehicles
	 */
	public Number getPercentile(double fraction) {
		if (n == 0) {
			return null;
		}
		sort();
		// fraction must be 0 to 1. E.g. n = 5 and fraction 0.85 give rank 3.4: the 4th-lowest
		// speed plus 0.4 of the gap to the 5th.
		double rank = fraction * (n - 1);
		int below = (int) Math.floor(rank);
		// Clamped so that fraction 1 returns the fastest speed without reading past n.
		int above = Math.min(below + 1, n - 1);
		return speedsKph[below] + (rank - below) * (speedsKph[above] - speedsKph[below]);
	}

	/**
	 * @param over how many km/h over the limit
	 * @return the part of the vehicles faster than the limit plus that
	 */
	public double getFractionOverLimitKph(int over) {
		return overLimitsKph.getFractionOverLimit(over);
	}

	/**
	 * @param over how many mph over the limit
	 */
	public double getFractionOverLimitMph(int over) {
		return overLimitsMph.getFractionOverLimit(over);
	}

	private double fractionFaster(double kph) {
		if (n == 0) {
			return 0;
		}
		sort();
		// the first speed above kph
		int lo = 0, hi = n;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (speedsKph[mid] <= kph) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		// Speeds equal to the limit are not counted: speeds 50, 60, 60, 70 with a limit of 60 give
		// 1/4.
		return (n - lo) / (double) n;
	}

	private void sort() {
		if (!sorted) {
			Arrays.sort(speedsKph, 0, n);
			sorted = true;
		}
	}
}
