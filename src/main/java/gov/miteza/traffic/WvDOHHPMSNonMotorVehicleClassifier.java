/*
 * Defines an eight-entry vehicle classification scheme registered as scheme 8: the HPMS-style
 * classes from Unknown to single-trailer trucks, plus a Non-motorized class at index 7. The
 * constructor fills the inherited vehClasses table, and getVehicleClassProperty reads properties
 * from it by class index. getVehicleClass assigns class 0, the Unknown entry, to every vehicle.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class WvDOHHPMSNonMotorVehicleClassifier extends VehicleClassifier {

	public WvDOHHPMSNonMotorVehicleClassifier() {
		super.setNameDescription(8, "HPMS Classification plus non-motorized", "HPMS Classification Classification Scheme with non-motorized");
		// Each entry gives a name, a super type, three numeric values, 0, and a length in feet
		// converted to meters: 40 ft for most classes, 15 ft for motorcycles, and 120 ft for
		// single-trailer trucks and non-motorized.
		vehClasses[0] = createVC("Unknown"						                , VehicleClassificationSuperType.error			, 2, 2, 2, 0,  USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		vehClasses[1] = createVC("Motorcycles"					                , VehicleClassificationSuperType.motorcycles		, 2, 2, 2, 0,  USCustomaryUnitFormatter.convertFeetToMeters(15,0));
		vehClasses[2] = createVC("Passenger Cars"				                , VehicleClassificationSuperType.passenger_cars		, 2, 2, 3, 0,  USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		vehClasses[3] = createVC("Light-Goods Vehicle"	                        , VehicleClassificationSuperType.passenger_cars		, 3, 2, 6, 0,  USCustomaryUnitFormatter.convertFeetToMeters(40,0));  //HPMS LGV is classified as a truck, but taken as a passenger car here
		vehClasses[4] = createVC("Buses"                                        , VehicleClassificationSuperType.buses			, 2.2, 2, 5, 0,  USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		vehClasses[5] = createVC("Single-Unit"        							, VehicleClassificationSuperType.single_unit_trucks	, 3, 2, 6, 0,  USCustomaryUnitFormatter.convertFeetToMeters(40,0));
        vehClasses[6] = createVC("Four or Fewer Axle Single-Trailer Trucks"  	, VehicleClassificationSuperType.combination_trucks	, 5.5, 4, 9, 0,  USCustomaryUnitFormatter.convertFeetToMeters(120,0));
        // Index 7 is the only entry beyond the HPMS-style classes, grouped under other_nonpowered.
        vehClasses[7] = createVC("Non-motorized"        						, VehicleClassificationSuperType.other_nonpowered	, 2, 2, 2, 0,  USCustomaryUnitFormatter.convertFeetToMeters(120,0));
    }
		
	@Override
	public int getNumberOfClasses() { return 7; }

	@Override
	public int getVehicleClass(Vehicle aVehicle) throws Exception
	{
		// No vehicle data is read; every vehicle is put in class 0.
		return 0;
	}

	@Override
	public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop) {
		// Indices at or past the end of vehClasses give null instead of an entry.
		if (vehClass<vehClasses.length)
			return vehClasses[vehClass].get(prop);
		else
			return null;
	}
}
