package com.ixnovia.math;

/**
 * A histogram of equal-width bins: bin i covers [start + i * width, start + (i + 1) * width).
 * Values under the first bin are counted in the "below" category and values at or past the end
 * of the last bin in the "above" category. Besides the counts, the histogram keeps the exact
 * sum, sum of squares, minimum and maximum of the values added, and optionally the period of
 * time that it refers to.
 */
public class Histogram {

	/** Layout of {@link #Histogram()}: 100 bins of width 1 from 0. */
	private static final int DEFAULT_BINS = 100;

	private final double start;
	private final double width;
	private final HistogramCategory[] bins;
	private final HistogramCategory below;
	private final HistogramCategory above;

	private double sum;
	private double sumOfSquares;
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;

	/**
	 * The period fields default to 0, which is also a real time, so this flag tells a period that
	 * was never set from 0.
	 */
	private boolean hasPeriod;
	private long periodFrom;
	private long periodTo;

	/** An empty histogram of 100 bins of width 1 starting at 0. */
	public Histogram() {
		this(0.0, DEFAULT_BINS, 1.0);
	}

	/**
	 * @param start low edge of the first bin
	 * @param numberOfBins number of bins
	 * @param binWidth width of every bin
	 */
	public Histogram(double start, int numberOfBins, double binWidth) {
		// Zero bins is allowed: every value then falls below or above.
		if (numberOfBins < 0) {
			throw new IllegalArgumentException("Negative number of bins: " + numberOfBins);
		}
		this.start = start;
		this.width = binWidth;
		this.bins = new HistogramCategory[numberOfBins];
		for (int i = 0; i < numberOfBins; i++) {
			// Each edge is computed from start rather than by adding widths one after another, so
			// rounding does not build up over many bins.
			bins[i] = new HistogramCategory(start + i * binWidth, binWidth);
		}
		double end = start + numberOfBins * binWidth;
		this.below = HistogramCategory.ofRange(Double.NEGATIVE_INFINITY, start);
		this.above = HistogramCategory.ofRange(end, Double.POSITIVE_INFINITY);
	}

	/** Number of bins, not counting below and above. */
	public int size() {
		return bins.length;
	}

	public HistogramCategory getCategory(int index) {
		return bins[index];
	}

	/** The bin that holds the value, or the below or above category when it is out of range. */
	public HistogramCategory getCategoryAt(double value) {
		int index = indexOf(value);
		if (index < 0) {
			return below;
		}
		if (index >= bins.length) {
			return above;
		}
		return bins[index];
	}

	public HistogramCategory getBelow() {
		return below;
	}

	public HistogramCategory getAbove() {
		return above;
	}

	/** Adds one occurrence of the value. */
	public void add(double value) {
		add(value, 1);
	}

	/** Adds count occurrences of the value. */
	public void add(double value, int count) {
		// A count of 0 still marks the category as holding data, but it leaves the sums, min and
		// max unchanged.
		getCategoryAt(value).add(count);
		if (count != 0) {
			// The values themselves are summed, not the bin centres, so average and deviation do
			// not depend on the bin width.
			sum += value * count;
			sumOfSquares += value * value * count;
			if (value < min) {
				min = value;
			}
			if (value > max) {
				max = value;
			}
		}
	}

	/**
	 * Adds the counts of another histogram bin by bin (by index), with its below and above
	 * counts, sums and range. Both must have the same number of bins.
	 */
	public void merge(Histogram other) {
		// Bins are matched by index only; the start and width of the two histograms are not
		// compared, and the period is not merged.
		if (other.size() != size()) {
			throw new IllegalArgumentException("Cannot merge a histogram of " + other.size() + " bins into one of " + size());
		}
		for (int i = 0; i < bins.length; i++) {
			// Only bins that hold data are added, so a bin that was empty here stays empty.
			if (other.bins[i].hasValue()) {
				bins[i].add(other.bins[i].getNumber());
			}
		}
		if (other.below.hasValue()) {
			below.add(other.below.getNumber());
		}
		if (other.above.hasValue()) {
			above.add(other.above.getNumber());
		}
		sum += other.sum;
		sumOfSquares += other.sumOfSquares;
		// An empty histogram's infinities leave the other's min and max unchanged.
		min = Math.min(min, other.min);
		max = Math.max(max, other.max);
	}

	/** Count of all values: the bins plus below and above. */
	public long getTotal() {
		// Counted in a long, so totals above Integer.MAX_VALUE do not wrap.
		long result = below.getNumber() + above.getNumber();
		for (HistogramCategory c : bins) {
			result += c.getNumber();
		}
		return result;
	}

	/** The share of the total count that falls in bin index; NaN when the histogram is empty. */
	public double getFraction(int index) {
		return (double) bins[index].getNumber() / getTotal();
	}

	public double getSum() {
		return sum;
	}

	/**
	 * Replaces only the sum; the counts and the sum of squares are unchanged, and the average and
	 * deviation use the new value.
	 */
	public void setSum(double sum) {
		this.sum = sum;
	}

	/** The smallest value added, or positive infinity when none was. */
	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	/** The largest value added, or negative infinity when none was. */
	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	/** Sum divided by total count; NaN when the histogram is empty. */
	public double getAverage() {
		return sum / getTotal();
	}

	/**
	 * Sample standard deviation (n - 1) of the values added; NaN with fewer than two values.
	 */
	public double standardDeviation() {
		long n = getTotal();
		if (n < 2) {
			return Double.NaN;
		}
		// e.g. 2, 4, 6: sumOfSquares 56 and sum 12 give (56 - 144 / 3) / 2 = 4, so the deviation
		// is 2.
		double variance = (sumOfSquares - sum * sum / n) / (n - 1);
		// Rounding can leave a tiny negative variance when all values are equal; clamping stops
		// sqrt from returning NaN.
		return Math.sqrt(Math.max(0.0, variance));
	}

	/**
	 * The value below which the given fraction (0 to 1, e.g. 0.85) of the counts lie, found by
	 * linear interpolation inside the bin where the running count reaches fraction * total.
	 * Counts below the range give the start of the first bin, counts above it the end of the
	 * last. NaN when the histogram is empty.
	 */
	public double getPercentile(double fraction) {
		long total = getTotal();
		if (total == 0) {
			return Double.NaN;
		}
		double target = fraction * total;
		double running = below.getNumber();
		// The check running > 0 stops a fraction of 0 from returning start when nothing lies below
		// the first bin.
		if (target <= running && running > 0) {
			return start;
		}
		for (HistogramCategory c : bins) {
			long n = c.getNumber();
			// Empty bins are skipped, so the result never lands inside a bin with no counts. e.g.
			// bins [0,1) and [1,2) with 2 counts each: 0.75 gives target 3, and 1 + 1 * (3 - 2) /
			// 2 = 1.5.
			if (n > 0 && running + n >= target) {
				return c.getLow() + c.getWidth() * (target - running) / n;
			}
			running += n;
		}
		// Reached when the target lies within the above counts, or when the fraction is over 1.
		return above.getLow();
	}

	/** Sets the period of time, in milliseconds, that the counts refer to. */
	public void setPeriodReferredTo(long from, long to) {
		this.periodFrom = from;
		this.periodTo = to;
		this.hasPeriod = true;
	}

	/** @throws IllegalStateException when no period was set */
	public long getPeriodFrom() {
		checkPeriod();
		return periodFrom;
	}

	/** @throws IllegalStateException when no period was set */
	public long getPeriodTo() {
		checkPeriod();
		return periodTo;
	}

	private void checkPeriod() {
		if (!hasPeriod) {
			throw new IllegalStateException("No period set for this histogram");
		}
	}

	private int indexOf(double value) {
		// floor rather than a cast, so -0.5 with start 0 and width 1 gives -1 (below), not 0.
		double offset = Math.floor((value - start) / width);
		if (offset < 0) {
			return -1;
		}
		// Compared as a double before the cast, so huge offsets do not overflow int.
		if (offset >= bins.length) {
			return bins.length;
		}
		return (int) offset;
	}
}
