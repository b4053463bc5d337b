package com.ixnovia.math.curves;

import java.text.DecimalFormat;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * A straight line y = gradient * x + intercept, as fitted by least squares.
 */
public class Line {

	private final double gradient;
	private final double intercept;
	private final double rsq;

	private Line(double gradient, double intercept, double rsq) {
		this.gradient = gradient;
		this.intercept = intercept;
		this.rsq = rsq;
	}

	/**
	 * The least-squares line through the points (x[i], y[i]). With fewer than two points, or
	 * all x equal, the gradient is NaN.
	 */
	public static Line bestFit(double[] x, double[] y) {
		if (x.length != y.length) {
			throw new IllegalArgumentException(x.length + " x values but " + y.length + " y values");
		}
		// true means the intercept is fitted rather than forced through the origin.
		SimpleRegression regression = new SimpleRegression(true);
		for (int i = 0; i < x.length; i++) {
			regression.addData(x[i], y[i]);
		}
		// With fewer than two points or all x equal, SimpleRegression gives a NaN slope, and getY
		// then gives NaN for every x.
		return new Line(regression.getSlope(), regression.getIntercept(), regression.getRSquare());
	}

	public double gradient() {
		return gradient;
	}

	/** The coefficient of determination of the fit, from 0 to 1. */
	public double Rsq() {
		return rsq;
	}

	public double getY(double x) {
		return gradient * x + intercept;
	}

	/** The equation, e.g. "y = 2.5x + 10" or "y = 2.5x - 10". */
	public String toString(DecimalFormat df) {
		// The sign is written apart from the absolute value, so -10 reads "- 10", not "+ -10".
		return "y = " + df.format(gradient) + "x " + (intercept < 0 ? "- " : "+ ") + df.format(Math.abs(intercept));
	}
}
