package com.ixnovia.math;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * The standard normal distribution.
 */
public final class GaussianDistribution {

	private static final NormalDistribution STANDARD = new NormalDistribution(0.0, 1.0);

	private GaussianDistribution() {
	}

	/**
	 * The inverse of the standard normal cumulative distribution: the z with P(Z &lt;= z) = p,
	 * e.g. 0.95 gives about 1.645.
	 * @throws org.apache.commons.math3.exception.OutOfRangeException when p is outside [0, 1]
	 */
	public static double PhiInverse(double p) {
		// 0.5 gives 0, and the result is symmetric: PhiInverse(1 - p) = -PhiInverse(p).
		return STANDARD.inverseCumulativeProbability(p);
	}
}
