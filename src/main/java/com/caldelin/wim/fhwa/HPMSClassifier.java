/*
 * Builds a fixed table of seven HPMS vehicle classes in the constructor. Each entry is created by
 * createVC from a name, a super type, several numbers and a length given in feet and converted to
 * meters. Property lookups then read from that table by index. Classification of individual
 * vehicles always yields index 0, the Unknown entry.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

/**
 * 
 * Vehicle classification scheme with the <i>HPMS</i> vehicle classes.
 * 
 */
public class HPMSClassifier extends VehicleClassifier {

	@Override
	public int getNumberOfClasses() {
		return 6;
	}

	public HPMSClassifier() {
		super();
		String name = "HPMS Classification";
		String descr = name + " Classification Scheme";
		super.setNameDescription(7, name, descr);
		
		// The lengths are written in feet and converted by USCustomaryUnitFormatter. Most classes
		// use 40 feet, motorcycles use 15 and the single-trailer trucks use 120.
		vehClasses[0] = createVC("Unknown", VehicleClassificationSuperType.error,2.0,2, 2, 0,
				USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		vehClasses[1] = createVC("Motorcycles"	,VehicleClassificationSuperType.motorcycles, 2.0, 2, 2, 0,
				USCustomaryUnitFormatter.convertFeetToMeters(15, 0));
		vehClasses[2] = createVC("Passenger Cars",VehicleClassificationSuperType.passenger_cars,2.0, 2, 3, 0,
				USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
		vehClasses[3] = createVC("Light-Goods Vehicle",VehicleClassificationSuperType.light_goods,3.0, 2, 6, 0,
				USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
		vehClasses[4] = createVC("Buses"		,VehicleClassificationSuperType.buses, 2.2, 2, 5, 0,
				USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
		vehClasses[5] = createVC("Single-Unit",VehicleClassificationSuperType.single_unit_trucks, 3.0, 2, 6, 0,
				USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
		vehClasses[6] = createVC("Four or Fewer Axle Single-Trailer Trucks",VehicleClassificationSuperType.combination_trucks,5.5, 4, 9, 0,
				USCustomaryUnitFormatter.convertFeetToMeters(120, 0));
	}

	@Override
	public long getGCID() {
		return 1489023592426L;
	}

	@Override
	public int getVehicleClass(Vehicle aVehicle) throws Exception {
		// No vehicle data is read here, so every vehicle maps to class 0, "Unknown".
		return 0;
	}

	@Override
	public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop) {
		// Only the upper bound is tested, so an index at or beyond the table size returns null
		// instead of throwing.
		if(vehClass < vehClasses.length)
			return vehClasses[vehClass].get(prop);
		else
			return null;
	}
}
