package solvedex.traffic.formats.operators.usa;

import solvedex.traffic.classification.VCRule;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.operators.ObservationClassifier;

/**
 * The FHWA 13 class vehicle classification system (Scheme F), applied by the number of axles and
 * the axle spacings of a vehicle, as automatic classifiers apply it:
 * <pre>
 *  1 motorcycles                          8 four or fewer axle single-trailer trucks
 *  2 passenger cars                       9 five-axle single-trailer trucks
 *  3 other two-axle, four-tire vehicles  10 six or more axle single-trailer trucks
 *  4 buses                               11 five or fewer axle multi-trailer trucks
 *  5 two-axle, six-tire, single unit     12 six-axle multi-trailer trucks
 *  6 three-axle single unit              13 seven or more axle multi-trailer trucks
 *  7 four or more axle single unit
 * </pre>
 * Spacings are in feet, from the first axle to the second onwards; the rules are tried in order
 * and a vehicle that matches none (a classification error) is class 0. Cars and pickups pulling a
 * trailer stay in class 2 or 3. A seven or more axle vehicle that is not a single-trailer truck is
 * class 13.
 */
public class SchemeFClassifier extends ObservationClassifier {

	/**
	 * Exactly 0.3048 meters to the foot.
	 */
	private static final double FEET_TO_METERS = 0.3048;

	public SchemeFClassifier() {
		// two axles
		add(1, 2, 1.00, 5.99);
		add(2, 2, 6.00, 10.10);
		add(3, 2, 10.11, 13.30);
		add(5, 2, 13.31, 23.09);
		add(4, 2, 23.10, 40.00);
		// three axles
		add(2, 3, 6.00, 10.10, 6.00, 25.00);
		add(3, 3, 10.11, 13.30, 6.00, 25.00);
		add(4, 3, 23.10, 40.00, 3.00, 6.00);
		add(6, 3, 6.00, 23.09, 2.50, 6.30);
		add(8, 3, 6.00, 26.00, 11.00, 45.00);
		// four axles
		add(2, 4, 6.00, 10.10, 6.00, 25.00, 1.00, 11.99);
		add(3, 4, 10.11, 13.30, 6.00, 25.00, 1.00, 11.99);
		add(7, 4, 6.00, 23.09, 2.50, 6.30, 2.50, 6.30);
		add(8, 4, 6.00, 26.00, 2.50, 6.30, 13.00, 50.00);
		add(8, 4, 6.00, 26.00, 8.00, 45.00, 2.50, 12.00);
		// five axles
		add(7, 5, 6.00, 23.09, 2.50, 6.30, 2.50, 6.30, 2.50, 6.30);
		add(9, 5, 6.00, 30.00, 2.50, 6.30, 6.31, 65.00, 2.50, 11.99);
		add(9, 5, 6.00, 26.00, 11.00, 50.00, 2.50, 6.30, 2.50, 6.30);
		add(11, 5, 6.00, 26.00, 11.00, 26.00, 6.00, 20.00, 11.00, 26.00);
		// six axles
		add(10, 6, 6.00, 26.00, 2.50, 6.30, 6.31, 50.00, 2.50, 11.99, 2.50, 10.99);
		add(12, 6, 6.00, 26.00, 2.50, 6.30, 11.00, 26.00, 6.00, 24.00, 11.00, 26.00);
		// seven axles
		add(10, 7, 6.00, 26.00, 2.50, 6.30, 6.31, 50.00, 2.50, 11.99, 2.50, 11.99, 2.50, 11.99);
		// seven or more axles
		vehicleClasses.add(new AxleSpacingRule(13, -7, new double[0]));
	}

	/**
	 * @param spacingRangesFt the lowest and the highest spacing of each spacing, in feet
	 */
	private void add(int classID, int axles, double... spacingRangesFt) {
		// Ranges come in pairs, one pair for each spacing from the first onwards.
		vehicleClasses.add(new AxleSpacingRule(classID, axles, spacingRangesFt));
	}

	/**
	 * A vehicle with the number of axles whose spacings, rounded to the hundredth of a foot, lie in
	 * the ranges.
	 */
	private static class AxleSpacingRule implements VCRule {
		private final int classID;
		/** the number of axles; negative for that number or more */
		private final int axles;
		private final double[] rangesFt;

		AxleSpacingRule(int classID, int axles, double[] rangesFt) {
			this.classID = classID;
			this.axles = axles;
			this.rangesFt = rangesFt;
		}

		@Override
		public int vehClassID() {
			return classID;
		}

		@Override
		public boolean test(VehicleRec v) {
			int n = v.axles.size();
			// A vehicle without an axle list has 0 axles and matches no rule, so it gets class 0.
			if (axles >= 0 ? n != axles : n < -axles) {
				return false;
			}
			for (int s = 0; s < rangesFt.length / 2; s++) {
				// Spacing s is stored on axle s + 1. Rounding makes, e.g., 1.83 m (6.0039 ft) read
				// as 6.00 ft.
				double ft = Math.round(v.axles.get(s + 1).aspaceMeters / FEET_TO_METERS * 100) / 100.0;
				if (ft < rangesFt[2 * s] || ft > rangesFt[2 * s + 1]) {
					return false;
				}
			}
			return true;
		}
	}
}
