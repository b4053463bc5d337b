/*
 * Classifies a vehicle by testing the stored VehicleClass entries in array order and returning the
 * number of the first match, or the unclassified value when none match. A vehicle with no axle
 * groups is first grouped with the default group classifier. Group spacing is stored in
 * millimetres and reported in metres.
 */
package com.caldelin.wim.tirtl;

import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.filters.VehicleClassifier;

/**
 * represents a classification scheme for a TIRTL. Simply a list of vehicle
 * classes.
 * 
 * 
 */
public class VehicleClassScheme extends VehicleClassifier {

	public String units;

	public double maxAxleSpacing;

	private double groupSpacingMM;

	public VehicleClass getVehicleClass(int index) {
		// Entries in vehClasses are cast, so each one must be a VehicleClass.
		return (VehicleClass) vehClasses[index];
	}

	/**
	 * Add a vehicle class to list
	 * 
	 * @param index
	 *            int index in class list
	 * @param value
	 *            VehicleClass
	 */
	public void addVehicleClass(int index, VehicleClass value) {
		// An out-of-range index is swallowed and the class is quietly not added.
		try {
			vehClasses[index] = value;
		} catch (Exception ex1) {

		}
	}

	@Override
	public int getNumberOfClasses() {
		return vehClasses.length;
	}

	@Override
	public int getVehicleClass(Vehicle aVehicle) throws Exception {

		// Regroups only when there are no groups, so existing groups are left as they are.
		if (aVehicle.numberOfGroups() == 0) {
			groupClassifier.reGroup(aVehicle);
		}

		// The first match wins, so array order decides overlapping patterns.
		for (int i = 0; i < vehClasses.length; i++) {
			VehicleClass vc = (VehicleClass) vehClasses[i];
			if (vc.matches(aVehicle)) {
				return vc.number;
			}
		}
		return this.getUnclassified();
	}

	@Override
	public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty property) {
		// vehClass is used as an array index here, not as the class number that
		// getVehicleClass(Vehicle) returns.
		VehicleClass result = getVehicleClass(vehClass);
		return result.get(property);
	}

	private AxleGroupClassifier groupClassifier = AxleGroupClassifier.getDefault();

	public double getGrouplength() {
		// Converts millimetres to metres; for example, 2500 becomes 2.5.
		return groupSpacingMM / 1000d;
	}

	public void setGrouplengthMM(double value) {
		this.groupSpacingMM = value;
	}
}
