package solvedex.traffic.formats.operators.aus;

import solvedex.traffic.classification.VCRule;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.operators.ObservationClassifier;

/**
 * The Ixdalin classification by length in 4 bins: 1 short vehicles up to 5.5 m, 2 medium vehicles
 * up to 14.5 m, 3 long vehicles up to 19 m, 4 extra long vehicles (road trains) over 19 m. A
 * vehicle of unknown length is class 0.
 */
public class IxdalinLength4Classifier extends ObservationClassifier {

	/**
	 * The last upper end is Double.MAX_VALUE, so every known length over 19 m matches class 4.
	 */
	private static final double[] UPPER_METERS = { 5.5, 14.5, 19.0, Double.MAX_VALUE };

	public IxdalinLength4Classifier() {
		double lower = 0;
		for (int i = 0; i < UPPER_METERS.length; i++) {
			// Each lower end is the previous upper end. Bounds are exclusive below and inclusive
			// above, so 5.5 m is class 1, and a length of 0 or less matches none and gets 0.
			vehicleClasses.add(new LengthRule(i + 1, lower, UPPER_METERS[i]));
			lower = UPPER_METERS[i];
		}
	}

	/**
	 * Vehicles longer than the lower end and up to the upper end.
	 */
	private static class LengthRule implements VCRule {
		private final int classID;
		private final double lower;
		private final double upper;

		LengthRule(int classID, double lower, double upper) {
			this.classID = classID;
			this.lower = lower;
			this.upper = upper;
		}

		@Override
		public int vehClassID() {
			return classID;
		}

		@Override
		public boolean test(VehicleRec v) {
			return v.lengthMeters > lower && v.lengthMeters <= upper;
		}
	}
}
