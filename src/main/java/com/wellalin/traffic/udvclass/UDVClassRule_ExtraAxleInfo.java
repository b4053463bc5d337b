package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;

/**
 * Bounds on each axle spacing (metres), and on each axle mass (tonnes), that a vehicle must
 * have to match a rule. Spacing i lies between axle i and axle i+1.
 */
public class UDVClassRule_ExtraAxleInfo {

	/** Largest axle spacing a rule may ask for, in metres. */
	public static final double MAX_LENGTH = 25.0;

	/** Shortest and longest allowed spacing, one per spacing. */
	public final double[] minLength;
	public final double[] maxLength;

	/** Lightest and heaviest allowed axle, one per axle. */
	public final double[] minMass;
	public final double[] maxMass;

	/**
	 * @param numspacings number of axle spacings, one less than the number of axles
	 * @param numgroups number of axle groups (not used for the bounds)
	 */
	public UDVClassRule_ExtraAxleInfo(int numspacings, int numgroups) {
		minLength = new double[numspacings];
		maxLength = new double[numspacings];
		// Masses are one per axle, so there is one more mass than spacings: 3 spacings give 4
		// axles and 4 mass bounds.
		minMass = new double[numspacings + 1];
		maxMass = new double[numspacings + 1];
	}

	/**
	 * @return the number of axle spacings
	 */
	public int numLengths() {
		return minLength.length;
	}

	/**
	 * @return true if the vehicle has one axle more than there are spacings, and each spacing
	 * lies within its bounds
	 */
	public boolean fits(Vehicle vehicle) {
		// The axle count must be exact, so these bounds also fix the number of axles.
		if (vehicle.numberOfAxles() != numLengths() + 1) {
			return false;
		}
		for (int i = 0; i < numLengths(); i++) {
			// Spacing i is read from axle i+1, since axle 0 has no spacing before it. Both bounds
			// are inclusive.
			double spacing = vehicle.getAxle(i + 1).getSpacing();
			if (spacing < minLength[i] || spacing > maxLength[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param minOrMax true for the shortest and lightest vehicle allowed, false for the longest
	 * and heaviest
	 * @return a vehicle at the bounds, e.g. to draw the rule
	 */
	public Vehicle toVehicle(boolean minOrMax) {
		Vehicle result = new Vehicle(numLengths() + 1);
		for (int i = 0; i < result.numberOfAxles(); i++) {
			result.getAxle(i).setMass(minOrMax ? minMass[i] : maxMass[i]);
			// Axle 0 gets no spacing set, since no spacing lies before it.
			if (i > 0) {
				result.getAxle(i).setSpacing(minOrMax ? minLength[i - 1] : maxLength[i - 1]);
			}
		}
		result.reclassifyGroups();
		return result;
	}
}
