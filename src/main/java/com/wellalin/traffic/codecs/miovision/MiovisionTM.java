/*
 * Defines a fixed vehicle classification scheme whose six entries are set up in the constructor
 * and looked up by index for their properties. Vehicles are never classified from their
 * measurements, and the scheme reports a fixed identifier through getGCID.
 */
package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

/**
 * Class 0 is Unknown and the five classes are 1 to 5, so the default minimum and maximum apply.
 */
public class MiovisionTM extends VehicleClassifier {

	public MiovisionTM() {
		super.setNameDescription(6, "Miovision1", "Miovision1 Classification Scheme");
		 
		this.vehClasses[0] = createVC("Unknown", VehicleClassificationSuperType.error, 2, 2, 2, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		// Every entry here uses the same 40-foot figure except Articulated Trucks at 120 feet.
		this.vehClasses[1] = createVC("Motorcycles", VehicleClassificationSuperType.motorcycles, 2, 2, 2, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		this.vehClasses[2] = createVC("Lights", VehicleClassificationSuperType.passenger_cars, 2, 2, 3, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		this.vehClasses[3] = createVC("Single-Unit Trucks", VehicleClassificationSuperType.single_unit_trucks, 3, 2, 6, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		this.vehClasses[4] = createVC("Articulated Trucks", VehicleClassificationSuperType.combination_trucks, 5.5, 4, 9, 0, USCustomaryUnitFormatter.convertFeetToMeters(120,0));
		this.vehClasses[5] = createVC("Buses", VehicleClassificationSuperType.buses,2.2,2, 5,0,USCustomaryUnitFormatter.convertFeetToMeters(40,0));
	}

	@Override public int getNumberOfClasses() { return 5; }
	
	@Override
	public int getVehicleClass(Vehicle aVehicle) throws Exception {
		// Every vehicle is given class 0, Unknown.
		return 0; // we don't do automatic vehicle classification...
	}

	@Override
	public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop) {
		// An index at or past the array length returns null instead of throwing.
		if (vehClass < this.vehClasses.length) {
			return this.vehClasses[vehClass].get(prop);
		} else 
			return null;
	}

	/**
	 * A fixed value, constant for every instance.
	 */
	@Override public long getGCID() { return 1712169688765L; }
	
}
