package solvedex.traffic.formats.operators;

import java.util.ArrayList;
import java.util.List;

import solvedex.traffic.classification.VCRule;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleRec;

/**
 * Puts vehicles in the classes of a vehicle classification system by its rules: a vehicle gets the
 * class of the first rule it matches, or class 0 (unknown) when it matches none. A subclass adds
 * the rules of its system to {@link #vehicleClasses}.
 */
public abstract class ObservationClassifier implements RawTrafficDataOperator {

	/**
	 * The rules of a classification system, in the order they are tried.
	 */
	public static class VCRuleList {
		/**
		 * Order matters: getFirstMatch returns the earliest added rule that matches, so a rule
		 * overlapping a later one takes its vehicles.
		 */
		private final List<VCRule> rules = new ArrayList<VCRule>();

		public void add(VCRule rule) {
			rules.add(rule);
		}

		/**
		 * @return the first rule the vehicle matches, or null
		 */
		public VCRule getFirstMatch(VehicleRec v) {
			for (VCRule r : rules) {
				if (r.test(v)) {
					return r;
				}
			}
			return null;
		}

		/**
		 * @return the highest class of the rules, 0 when there are none
		 */
		public int getHighestClassID() {
			int result = 0;
			for (VCRule r : rules) {
				result = Math.max(result, r.vehClassID());
			}
			return result;
		}
	}

	public final VCRuleList vehicleClasses = new VCRuleList();

	/**
	 * Sets the vehicle's class of the file's TC system.
	 */
	public void apply(VehicleRec v) {
		VCRule rule = vehicleClasses.getFirstMatch(v);
		// Class 0 means unknown; it is also what a vehicle gets when the list has no rules.
		v.setTCValue(rule != null ? rule.vehClassID() : 0);
	}

	/**
	 * Classifies every vehicle of the data.
	 */
	@Override
	public void operate(RawTrafficData data) {
		// Changes each vehicle in place; tallies are not recounted here.
		for (VehicleRec v : data.observations()) {
			apply(v);
		}
	}
}
