package com.ixnovia.math;

/**
 * One bin of a {@link Histogram}: the half-open range [low, low + width) and the count of values
 * that fell in it. A category also remembers whether anything was ever added to it, so an
 * empty bin and a bin counted at zero can be told apart.
 */
public class HistogramCategory {

	private final double low;
	private double high;
	private long number;
	private boolean hasValue;
	/**
	 * Not touched by add or clear.
	 */
	private double tempValue;

	public HistogramCategory(double low, double width) {
		this.low = low;
		this.high = low + width;
	}

	/** For the open-ended below and above categories, whose width is infinite. */
	static HistogramCategory ofRange(double low, double high) {
		// From a low of negative infinity, low + width could never reach the finite high, so high
		// is set directly.
		HistogramCategory result = new HistogramCategory(low, 0);
		result.high = high;
		return result;
	}

	public double getLow() {
		return low;
	}

	public double getHigh() {
		return high;
	}

	public double getWidth() {
		// Infinite for the below and above categories.
		return high - low;
	}

	/** The count of this category. */
	public long getNumber() {
		return number;
	}

	/** Adds n to the count, and marks the category as holding data (even when n is 0). */
	public void add(long n) {
		number += n;
		// Set even when n is 0; Histogram.merge relies on this flag to skip bins that never held
		// data.
		hasValue = true;
	}

	/** Sets the count back to 0 and the category back to empty. */
	public void clear() {
		number = 0;
		hasValue = false;
	}

	public boolean hasValue() {
		return hasValue;
	}

	/**
	 * A value carried along with the count for display, such as the average of the period that
	 * a time series category stands for (see {@link TimeSeries#toHistogram()}).
	 */
	public double getTempValue() {
		return tempValue;
	}

	void setTempValue(double value) {
		this.tempValue = value;
	}

	@Override
	public String toString() {
		return "[" + low + "," + high + "): " + number;
	}
}
