/*
 * Computes standard-axle loading for a vehicle. Each axle group's mass is divided by a reference
 * mass chosen by group type, raised to an exponent (4 by default), and the results are summed over
 * all groups. As a vehicle filter it stores that ESA on each vehicle and never rejects one.
 */
package gov.zaltato.wimnet;

import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

public class MRWAStandardAxle extends VehicleFilter implements NameDescriptionInterface {

	@Override
	public String getId() {
		return "esalmrwa";
	}

	@Override
	public String getDescription() {
		return "MRWA standard axle calculation";
	}
	
	/**
	 * Default exponent used by calculateESA and calculateESAValue; it is static and not final, so
	 * a change affects every caller.
	 */
	private static double ESA_FACTOR = 4.0d;

	public static double calculateESA(Vehicle vehicle) {
		return calculateSA(vehicle, ESA_FACTOR);
	}

	public static double calculateSA(Vehicle vehicle, double exponent) {
		double sum = 0;

		for (int i = 0; i < vehicle.numberOfGroups(); i++)
			sum += calculateSAValue(vehicle.getGroup(i), exponent);

		return sum;
	}

	public static double calculateESAValue(AxleGroup axlegroup) {
		return calculateSAValue(axlegroup, ESA_FACTOR);
	}

	public static double calculateSAValue(AxleGroup axlegroup, double exponent) {
		return calculateSAValue(axlegroup.getAxleGroupType(), axlegroup.getGroupMass(), exponent);
	}

	public static double calculateSAValueKn(int grouptype, double groupweight, double exponent) {
		// Divides by 9.81 to turn kN into mass units. Example: 80 kN gives about 8.155, which
		// divided by 8.2 is 0.9945, or about 0.978 raised to the 4th power.
		return calculateSAValue(grouptype, groupweight / 9.81, exponent);
	}

	public static double calculateSAValue(int grouptype, double groupmass, double exponent) {
		// Example: type 121 at mass 8.2 gives 1.0 for any exponent, while mass 16.4 at exponent 4
		// gives 16.
		return Math.pow(groupmass / getFactor(grouptype), exponent);
	}

	/**
	 * Unlisted group types fall back to 8.2, the same as type 121. The float literals widen to
	 * double, so returned values carry float precision.
	 */
	public static double getFactor(int grouptype) {
		switch (grouptype) {
		case 110:
		case 111:
			return 5.4f;
		case 121:
			return 8.2f;
		case 210:
			return 9.07f;
		case 211:
		case 221:
			return 13.6f;
		case 311:
		case 321:
			return 18.5f;
		case 411:
		case 421:
			return 27.2f;
		default:
			return 8.2f;
		}
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		// Always returns true, so this filter only annotates vehicles.
		vehicle.setESA(calculateESA(vehicle));
		return true;
	}
	
}
