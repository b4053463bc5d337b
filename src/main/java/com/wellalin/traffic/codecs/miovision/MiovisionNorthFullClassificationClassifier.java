/*
 * Defines a fixed vehicle classification scheme of seven entries set up in the constructor, with
 * entry 0 for unknown vehicles and 1 to 6 as the usable range. Vehicles are never classified from
 * their measurements; the scheme only supplies class names and per-class properties looked up by
 * index.
 */
package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class MiovisionNorthFullClassificationClassifier extends VehicleClassifier {

	public MiovisionNorthFullClassificationClassifier() {
		super.setNameDescription(6, "Miovision Full Classification", "Miovision Full Classification Scheme");

		this.vehClasses[0] = createVC("Unknown", VehicleClassificationSuperType.error, 2, 2, 2, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		this.vehClasses[1] = createVC("Motorcycles", VehicleClassificationSuperType.motorcycles, 2, 2, 2, 0, USCustomaryUnitFormatter.convertFeetToMeters(15,0));
		this.vehClasses[2] = createVC("Passenger Cars", VehicleClassificationSuperType.passenger_cars, 2, 2, 3, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		// Light-Goods Vehicle and Single-Unit share the single_unit_trucks super type and
		// identical figures, so only their names and indexes tell them apart.
		this.vehClasses[3] = createVC("Light-Goods Vehicle", VehicleClassificationSuperType.single_unit_trucks, 3, 2, 6, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		this.vehClasses[4] = createVC("Single-Unit", VehicleClassificationSuperType.single_unit_trucks, 3, 2, 6, 0, USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		this.vehClasses[5] = createVC("Buses", VehicleClassificationSuperType.buses,2.2,2, 5,0,USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		// The only entry with a 120-foot figure; the motorcycle entry uses 15 feet and the rest
		// 40.
		this.vehClasses[6] = createVC("Four or Fewer Axle Single-Trailer Trucks", VehicleClassificationSuperType.combination_trucks, 5.5, 4, 9, 0, USCustomaryUnitFormatter.convertFeetToMeters(120,0));
	}

	@Override public int getNumberOfClasses() { return 6; }
	@Override public int getMinimum() { return 1; }
	@Override public int getMaximum() { return 6; }
	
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
