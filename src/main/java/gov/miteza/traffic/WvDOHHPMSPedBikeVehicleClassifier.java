/*
 * Defines a nine-entry vehicle classification scheme registered as scheme 9: the HPMS-style
 * classes from Unknown to single-trailer trucks, plus Pedestrian at index 7 and Bike at index 8.
 * The constructor fills the inherited vehClasses table, and getVehicleClassProperty reads
 * properties from it by class index. getVehicleClass assigns class 0, the Unknown entry, to every
 * vehicle.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class WvDOHHPMSPedBikeVehicleClassifier extends VehicleClassifier {
	
	public WvDOHHPMSPedBikeVehicleClassifier()  {
		super.setNameDescription(9, "HPMS Classification plus Peds and Bikes", "HPMS Classification Classification Scheme with 2 additional classes for Peds and Biks");
		// Each entry gives a name, a super type, three numeric values, 0, and a length in feet
		// converted to meters: 40 ft for most classes, 15 ft for motorcycles, and 120 ft for
		// single-trailer trucks, pedestrians and bikes.
		vehClasses[0] = createVC("Unknown"						                , VehicleClassificationSuperType.error			, 2, 2, 2, 0,  USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		vehClasses[1] = createVC("Motorcycles"					                , VehicleClassificationSuperType.motorcycles		, 2, 2, 2, 0,  USCustomaryUnitFormatter.convertFeetToMeters(15,0));
		vehClasses[2] = createVC("Passenger Cars"				                , VehicleClassificationSuperType.passenger_cars		, 2, 2, 3, 0,  USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		// Unlike scheme 8, Light-Goods Vehicle here keeps its own light_goods super type with the
		// values 2, 2, 2 instead of being counted as a passenger car.
		vehClasses[3] = createVC("Light-Goods Vehicle"	                        , VehicleClassificationSuperType.light_goods		, 2, 2, 2, 0,  USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		vehClasses[4] = createVC("Buses"                                        , VehicleClassificationSuperType.buses			, 2.2, 2, 5, 0,  USCustomaryUnitFormatter.convertFeetToMeters(40,0));
		vehClasses[5] = createVC("Single-Unit"        							, VehicleClassificationSuperType.single_unit_trucks	, 3, 2, 6, 0,  USCustomaryUnitFormatter.convertFeetToMeters(40,0));
        vehClasses[6] = createVC("Four or Fewer Axle Single-Trailer Trucks"  	, VehicleClassificationSuperType.combination_trucks	, 5.5, 4, 9, 0,  USCustomaryUnitFormatter.convertFeetToMeters(120,0));
        // Pedestrian is the only entry whose three numeric values are all zero; Bike at index 8
        // falls under other_nonpowered.
        vehClasses[7] = createVC("Pedestrian"        							, VehicleClassificationSuperType.pedestrians	    , 0, 0, 0, 0,  USCustomaryUnitFormatter.convertFeetToMeters(120,0));
        vehClasses[8] = createVC("Bike"        									, VehicleClassificationSuperType.other_nonpowered	, 2, 2, 2, 0,  USCustomaryUnitFormatter.convertFeetToMeters(120,0));
	}
	@Override
	public int getNumberOfClasses() { return 8; }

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
