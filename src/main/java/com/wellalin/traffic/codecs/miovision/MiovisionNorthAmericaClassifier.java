/*
 * Defines a fixed vehicle classification scheme of five entries, set up in the constructor, with
 * entry 0 for unknown vehicles and 1 to 4 as the usable range. Vehicles are never classified from
 * their measurements; the scheme only supplies class names and per-class properties looked up by
 * index.
 */
package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class MiovisionNorthAmericaClassifier extends VehicleClassifier {

	public MiovisionNorthAmericaClassifier() {
		super.setNameDescription(5, "Miovision North America", "Miovision North American Classification Scheme");
		 
		// Each entry gives a name, a super type and numeric figures passed as given, plus a feet
		// figure converted to meters; only the truck entry uses 120 feet instead of 40.
		this.vehClasses[0] = createVC("Unknown", VehicleClassificationSuperType.error, 2, 2, 2, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		this.vehClasses[1] = createVC("Passenger Cars", VehicleClassificationSuperType.passenger_cars, 2, 2, 3, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		this.vehClasses[2] = createVC("Two-Axle, Six-Tire, Single-Unit Trucks", VehicleClassificationSuperType.single_unit_trucks, 3, 2, 6, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		this.vehClasses[3] = createVC("Four or Fewer Axle Single-Trailer Trucks", VehicleClassificationSuperType.combination_trucks, 5.5, 4, 9, 0, USCustomaryUnitFormatter.convertFeetToMeters(120,0));
		this.vehClasses[4] = createVC("Buses", VehicleClassificationSuperType.buses,2.2,2, 5,0,USCustomaryUnitFormatter.convertFeetToMeters(40,0));
	}

	@Override public int getNumberOfClasses() { return 5; }
	@Override public int getMinimum() { return 1; }
	@Override public int getMaximum() { return 4; }
	
	@Override
	public int getVehicleClass(Vehicle aVehicle) throws Exception {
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

	@Override public boolean bussesSeparateToSingleUnits() { return true; }

}
