/*
 * Sets a vehicle's standard-axle values from four inherited calculations: one with this instance's
 * equivalence factor, then the cemented, asphalt and subgrade factors.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.StandardAxle;

public class E80 extends StandardAxle {
	public E80() {
	}

	public E80(final double thefactor) {
		this.factor = thefactor;
	}

	/**
	 * Default ESA equivalence factor
	 */
	public static double ESA_FACTOR = 4.2;

	/**
	 * Takes ESA_FACTOR's value at construction unless the constructor argument replaces it; later
	 * changes to the static field leave existing instances unchanged.
	 */
	private double factor = E80.ESA_FACTOR;

	@Override
	public boolean doFilter(final Vehicle v) throws Exception {

		v.setSA(calculateSA(v, this.factor, true), calculateSA(v,
				SA_FACTOR_CEMENTED, false), calculateSA(v, SA_FACTOR_ASPHALT,
				false), calculateSA(v, SA_FACTOR_SUBGRADE, false));

		return true;
	}

	@Override
	public String getDescription() {
		return "South African E80";
	}

	@Override
	public String getId() {
		return "esalrsa";
	}

}
