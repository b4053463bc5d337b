package com.ixnovia.math;

/**
 * Summary statistics of a sample.
 */
public final class GeneralStats {

	/** Positions in the array returned by {@link GeneralStats#generalStats(double[])}. */
	public enum INDEX {
		/** number of values */
		COUNT,
		/** arithmetic mean */
		AVG,
		/** sample standard deviation (n - 1) */
		STDDEV
	}

	private GeneralStats() {
	}

	/**
	 * The count, mean and sample standard deviation of the values, at the positions of
	 * {@link INDEX}. The mean of no values is NaN, and so is the deviation of fewer than two.
	 */
	public static double[] generalStats(double[] values) {
		int n = values.length;
		double sum = 0;
		for (double v : values) {
			sum += v;
		}
		// With no values this is 0 / 0, giving NaN rather than an exception.
		double mean = sum / n;
		double squares = 0;
		for (double v : values) {
			// The second pass sums squared distances from the mean, which avoids the cancellation
			// of subtracting large sums.
			squares += (v - mean) * (v - mean);
		}
		double[] result = new double[INDEX.values().length];
		result[INDEX.COUNT.ordinal()] = n;
		result[INDEX.AVG.ordinal()] = mean;
		// e.g. 2, 4, 6: mean 4, squares 8, deviation sqrt(8 / 2) = 2.
		result[INDEX.STDDEV.ordinal()] = n > 1 ? Math.sqrt(squares / (n - 1)) : Double.NaN;
		return result;
	}
}
