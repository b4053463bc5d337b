package com.ixnovia.math;

/**
 * A series of histograms over time: the period from start to end is cut into bins of a whole
 * number of days, and each bin (category) is a {@link Histogram} of the values seen in it, all
 * with the same value layout. Each category knows its period ({@link Histogram#getPeriodFrom()}).
 */
public class TimeSeries extends HistogramList {

	private static final long serialVersionUID = 1L;

	private static final long MSEC_IN_DAY = 24L * 60 * 60 * 1000;

	private final long start;
	private final long binMillis;

	/**
	 * @param start first millisecond of the series
	 * @param end end of the series (exclusive); a last partial bin is kept whole
	 * @param days width of each time bin in days, at least 1
	 * @param histStart low edge of each category histogram's first bin
	 * @param histBins number of bins of each category histogram
	 * @param histWidth bin width of each category histogram
	 */
	public TimeSeries(long start, long end, int days, double histStart, int histBins, double histWidth) {
		if (days <= 0) {
			throw new IllegalArgumentException("Bin width not allowed: " + days + " days");
		}
		this.start = start;
		// MSEC_IN_DAY is a long, so the product is computed in long and does not overflow int.
		this.binMillis = days * MSEC_IN_DAY;
		// When end <= start there are no categories. e.g. 10 days in 7-day bins gives 2
		// categories, and the second ends 4 days past end.
		for (long from = start; from < end; from += binMillis) {
			Histogram h = new Histogram(histStart, histBins, histWidth);
			h.setPeriodReferredTo(from, from + binMillis);
			add(h);
		}
	}

	public int numberOfCategories() {
		return size();
	}

	public Histogram getCategory(int index) {
		return get(index);
	}

	/**
	 * The category whose period holds the time.
	 * @throws IndexOutOfBoundsException when the time is outside the series
	 */
	public Histogram getCategoryAt(long time) {
		if (time < start) {
			throw new IndexOutOfBoundsException("Time " + time + " is before the series start " + start);
		}
		// A time at or past the last category's end gives an index past size(), so get throws.
		return get((int) ((time - start) / binMillis));
	}

	/**
	 * Adds the value to the category of the given time. A time outside the series is ignored.
	 */
	public void add(long time, double value) {
		if (time < start) {
			return;
		}
		// Integer division: start + binMillis - 1 is in category 0, start + binMillis in category
		// 1.
		long index = (time - start) / binMillis;
		if (index < size()) {
			get((int) index).add(value);
		}
	}

	/** The average of all values in all categories; NaN when there are none. */
	public double getAverage() {
		double sum = 0;
		long total = 0;
		for (Histogram h : this) {
			sum += h.getSum();
			total += h.getTotal();
		}
		// 0 / 0 gives NaN when no values were added.
		return sum / total;
	}

	/**
	 * One histogram over time: bin i starts at category i's period start (in milliseconds) and
	 * is one time bin wide; its count is the category's total and its temp value the category's
	 * average.
	 */
	public Histogram toHistogram() {
		// binMillis becomes the bin width as a double, so the bin edges are milliseconds held in
		// doubles.
		Histogram result = new Histogram(start, size(), binMillis);
		for (int i = 0; i < size(); i++) {
			Histogram h = get(i);
			HistogramCategory c = result.getCategory(i);
			// add marks every bin as holding data, even one whose category is empty.
			c.add(h.getTotal());
			// An empty category's average is NaN, and that is what its temp value carries.
			c.setTempValue(h.getAverage());
		}
		if (size() > 0) {
			// Ends at the last category's end, which can lie past the series end.
			result.setPeriodReferredTo(start, get(size() - 1).getPeriodTo());
		}
		return result;
	}
}
