package solvedex.traffic.formats.operators.aus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import solvedex.traffic.classification.VCRule;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.operators.ObservationClassifier;

/**
 * The Ixdalin 94 vehicle classification system: 12 classes by the number of axles, the number of
 * axle groups and the first two axle spacings d1 and d2 (meters). Axles less than 2.1 m apart
 * make a group. The rules are tried in order; a vehicle that matches none is class 0.
 * <pre>
 *  1 SV   short vehicle                 2 axles, d1 &lt;= 3.2
 *  2 SVT  short vehicle towing          3 to 5 axles, 3 groups, 2.1 &lt;= d1 &lt;= 3.2, d2 &gt;= 2.1
 *  3 TB2  two axle truck or bus         2 axles, d1 &gt; 3.2
 *  4 TB3  three axle truck or bus       3 axles, 2 groups
 *  5 T4   four axle truck               more than 3 axles, 2 groups
 *  6 ART3 three axle articulated        3 axles, 3 groups, d1 &gt; 3.2
 *  7 ART4 four axle articulated         4 axles, more than 2 groups, d2 &lt; 2.1 or d1 &lt; 2.1 or d1 &gt; 3.2
 *  8 ART5 five axle articulated         5 axles, more than 2 groups, as ART4
 *  9 ART6 six axle articulated          6 axles and more than 2 groups, or more than 6 axles and 3 groups
 * 10 BD   B double                      more than 6 axles, 4 groups
 * 11 DRT  double road train             more than 6 axles, 5 or 6 groups
 * 12 TRT  triple road train             more than 6 axles, more than 6 groups
 * </pre>
 */
public class Ixdalin94Classifier extends ObservationClassifier {

	/** axles closer than this, in meters, are in one group */
	public static final double GROUP_SPACING = 2.1;
	private static final double SHORT = 3.2;

	public Ixdalin94Classifier() {
		// First match wins, so the order below decides overlaps. A spacing that is not known is
		// NaN, and every comparison with NaN is false, so spacing rules then never match.
		add(1, v -> v.n == 2 && v.d1 <= SHORT);
		add(2, v -> v.n >= 3 && v.n <= 5 && v.g == 3 && v.d1 >= GROUP_SPACING && v.d1 <= SHORT && v.d2 >= GROUP_SPACING);
		add(3, v -> v.n == 2 && v.d1 > SHORT);
		add(4, v -> v.n == 3 && v.g == 2);
		add(5, v -> v.n > 3 && v.g == 2);
		add(6, v -> v.n == 3 && v.g == 3 && v.d1 > SHORT);
		add(7, v -> v.n == 4 && v.g > 2 && (v.d2 < GROUP_SPACING || v.d1 < GROUP_SPACING || v.d1 > SHORT));
		add(8, v -> v.n == 5 && v.g > 2 && (v.d2 < GROUP_SPACING || v.d1 < GROUP_SPACING || v.d1 > SHORT));
		add(9, v -> (v.n == 6 && v.g > 2) || (v.n > 6 && v.g == 3));
		add(10, v -> v.n > 6 && v.g == 4);
		add(11, v -> v.n > 6 && (v.g == 5 || v.g == 6));
		add(12, v -> v.n > 6 && v.g > 6);
	}

	private void add(int classID, Predicate<Axles> test) {
		vehicleClasses.add(new AxleRule(classID, test));
	}

	/**
	 * @param groupSpacing the spacing, in meters, below which neighbouring axles are in one group
	 * @return an action that replaces the axle groups of a vehicle by those its axle spacings give
	 */
	public static Consumer<VehicleRec> createGrouper(final double groupSpacing) {
		return new Consumer<VehicleRec>() {
			@Override
			public void accept(VehicleRec v) {
				// Replaces any groups the vehicle already had.
				v.setGroups(groups(v, groupSpacing));
			}
		};
	}

	/**
	 * @return the number of axles of each group, front first
	 */
	private static int[] groups(VehicleRec v, double groupSpacing) {
		List<Integer> sizes = new ArrayList<Integer>();
		for (int i = 0; i < v.axles.size(); i++) {
			// The spacing of axle i is its distance from axle i - 1, so the first axle always
			// starts a group. Example: spacings (first ignored) 3.0, 1.3, 5.0, 1.2 give groups 1,
			// 2, 2.
			if (i == 0 || v.axles.get(i).aspaceMeters >= groupSpacing) {
				sizes.add(1);
			} else {
				sizes.set(sizes.size() - 1, sizes.get(sizes.size() - 1) + 1);
			}
		}
		int[] result = new int[sizes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = sizes.get(i);
		}
		return result;
	}

	/**
	 * What the rules look at: axles, groups and the first two spacings (NaN when not known).
	 */
	private static class Axles {
		final int n;
		final int g;
		final double d1;
		final double d2;

		Axles(VehicleRec v) {
			// Without an axle list the counts come from the vehicle's own fields, and d1 and d2
			// stay NaN.
			if (v.axles.isEmpty()) {
				n = v.naxles();
				g = v.ngroups();
			} else {
				n = v.axles.size();
				g = groups(v, GROUP_SPACING).length;
			}
			d1 = v.axles.size() > 1 ? v.axles.get(1).aspaceMeters : Double.NaN;
			d2 = v.axles.size() > 2 ? v.axles.get(2).aspaceMeters : Double.NaN;
		}
	}

	private static class AxleRule implements VCRule {
		private final int classID;
		private final Predicate<Axles> test;

		AxleRule(int classID, Predicate<Axles> test) {
			this.classID = classID;
			this.test = test;
		}

		@Override
		public int vehClassID() {
			return classID;
		}

		@Override
		public boolean test(VehicleRec v) {
			// A new Axles is built for every rule tried, so the groups are counted again each
			// time.
			return test.test(new Axles(v));
		}
	}
}
