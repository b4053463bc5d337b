/*
 * Decides which report rejection rule, if any, applies to a vehicle. It tests the RejectionClass
 * rules in their declared order and returns the code of the first active rule that triggers, or
 * the unclassified value when none does. A boolean per rule, indexed by enum ordinal, switches
 * each rule on or off; the constructor enables all and then disables five. doInit loads
 * m_RejParams for the site and location, and every rule test receives that object.
 */
package com.caldelin.wim.culway.report;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class StandardCulwayReportRejectionClassifier extends VehicleClassifier {

	public static final int RULE_VENDOR_CODE = RejectionClass.NonZeroVendorCode.getCode();
	public static final int RULE_TRAFFIC_TAG = RejectionClass.NonZeroTag.getCode();

	protected final RejectionParameters m_RejParams = new RejectionParameters();

	/**
	 * Indexed by RejectionClass ordinal and sized RULES; only rules set true here are tested by
	 * getRejectionClass.
	 */
	protected boolean [] ruleIsActive;
	public static int RULES = RejectionClass.values().length; 
	
	public StandardCulwayReportRejectionClassifier() {
		ruleIsActive = new boolean[RULES];
		this.setNameDescription(RULES, "Australian WIM Report Rejections", "Rejection classifier for the Australian WIM Report");
		// turn them all on
		setAllRules(true);
		// these rules are off by default
		ruleIsActive[ RejectionClass.NotCV.ordinal() ] = false;
		ruleIsActive[ RejectionClass.MaxSteerMass.ordinal() ] = false;
		ruleIsActive[ RejectionClass.AssignClass10QuadDogsTo9.ordinal() ] = false;
		ruleIsActive[ RejectionClass.UseCarsInGroupReport.ordinal() ] = false;
		ruleIsActive[ RejectionClass.NonZeroVendorCode.ordinal() ] = false;
	}

	private void setAllRules(boolean is_active) {
		for( int i=0 ; i<RULES ; i++ ) {
			ruleIsActive[i] = is_active;
		}
	}

	@Override
	public void doInit() throws Exception {
		super.doInit();
		m_RejParams.setProps(getSite(), getLocId());
	}

	@Override
	public int getNumberOfClasses() {
		return RULES;
	}

	@Override
	public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop) {
		// Rejection classes carry no axle or wheelbase limits, so those properties report zero,
		// every class reports the error super type, and properties not listed give null.
		switch(prop) {
		case axles_min:
			return 0;
		case axles_max:
			return 0;
		case axles_per_vehicle:
			return 0.0;
		case wbase_min:
		case wbase_max:
			return 0.0;
		case class_stype:
			return VehicleClassificationSuperType.error;
		case description:
			return getVehicleDescription(vehClass);
		default:
			break;
		}
		return null;
	}

	public double getGrouplength() {
		return 2.1;
	}

	@Override
	public String getVehicleDescription(int vehclass) {
		// classes are numbered from 1
		try {
			// Example: vehclass 1 reads values()[0], while vehclass 0 or one above RULES throws
			// and falls to the catch, giving unknown.
			return RejectionClass.values()[vehclass-1].getDecription();
		} catch(Exception ex) {
			return "unknown";
		}
	}

	/**
	 * rule is a RejectionClass ordinal counted from 0; an index outside 0..RULES-1 throws.
	 */
	public void setRuleIsActive(int rule, boolean isActive) {
		ruleIsActive[rule] = isActive;
	}

	public boolean getRuleIsActive(int rule) {
		return ruleIsActive[rule];
	}

	@Override
	public int getVehicleClass(Vehicle vehicle) throws Exception {
		RejectionClass rejection = getRejectionClass(vehicle);
		// return the result of the classification process
		return (rejection!=null)?rejection.getCode():getUnclassified();
	}

	/**
	 * Rules are tried in enum declaration order and the first active trigger wins, so an earlier
	 * rule hides any later rule that would also match.
	 */
	private RejectionClass getRejectionClass(Vehicle vehicle) throws Exception {
		// make sure the vehicle groups relationship exists
		if( vehicle.numberOfGroups() == 0 ) {
			vehicle.reclassifyGroups();
		}
		// get number of groups
		int numgrps = vehicle.numberOfGroups();

		for( RejectionClass rule : RejectionClass.values() ) {
			if( ruleIsActive[rule.ordinal()] ) {
				// Group-based rules are skipped while the vehicle still has no groups after
				// reclassifyGroups.
				if(rule.examinesGroups) {
					if( numgrps > 0 && rule.hasTriggered(m_RejParams, vehicle) ) {
						return rule;
					}
				} else {
					if( rule.hasTriggered(m_RejParams, vehicle) ) {
						return rule;
					}
				}
			}
		}
		// no rejection occured
		return null;
	}

	/**
	 * Return true if class 10 quad dogs should be counted as class 9s.
	 */
	public boolean forceClass10QuadDogsToClass9() {
		return ruleIsActive[RejectionClass.AssignClass10QuadDogsTo9.ordinal()];
	}

	/**
	 * Return true if the group report should include short vehicles.
	 */
	public boolean useShortVehiclesInGroupReport() {
		return ruleIsActive[RejectionClass.UseCarsInGroupReport.ordinal()];
	}
}
