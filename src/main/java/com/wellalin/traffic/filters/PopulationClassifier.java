/*
 * Describes a sixteen-class scheme of pedestrians and personal travel modes, and folds those
 * classes into five top-level groups. getVehicleClass returns 0 for every vehicle without reading
 * it. The scheme properties report no axles or wheelbase and use "-" as the code.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * <p>Simple population based classifier for Wellalin collected data.
 * </p>
 */

public class PopulationClassifier extends VehicleClassifier {

	// constructor
	public PopulationClassifier() {
                super.setNameDescription(15,"Wellalin pedestrian classifier","Classifies pedestrians by ages and modes of personal travel");
        }

        @Override
        public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop)
	{
		// Any property not listed here falls through to null.
		switch(prop) {
			case axles_per_vehicle           	: return 0;
			case axles_min				: return 0;
			case axles_max				: return 0;
			case class_stype 			: return VehicleClassificationSuperType.other_nonpowered;
			case description			: return getVehicleDescription(vehClass);
			case wbase_min				: return 0;
			case wbase_max   			: return 0;
			case code 		 		: return "-";
		}
		return null;
	}

	@Override
	public int getMinimum() { return 1; }
	@Override
	public int getMaximum()
	{
		// Tied to the class count, so valid classes run from 1 to 16.
		return getNumberOfClasses();
	}

	@Override
	public int getNumberOfClasses() { return 16; }
	
	@Override
	public int getVehicleClass(Vehicle vehicle) throws Exception { return 0; }
	

	@Override
	public String getDescription2() { return "Wellalin pedestrian classifier - top level grouping"; }
	
	/**
	 * group the detailed classes into top level groups
	 * @param vehclass1
	 * @param aVehicle
	 * @return the top level group
	 * @throws Exception
	 */
	@Override
	public int getVehicleClass2(int vehclass1, Vehicle aVehicle) throws Exception
	{
		// Class 1 covers classes 1–3, 12 and 13; class 2 covers 4–9; class 3 covers 10–11; class 4
		// covers 14–15; class 5 is class 16. For example, 13 (roller blades) lands in class 1 with
		// plain pedestrians, and any other input returns the unclassified code.
		switch(vehclass1) 
		{
			case 1 : return 1; case 2 : return 1; case 3 : return 1; case 12: return 1; case 13 : return 1;
			case 4 : return 2; case 5 : return 2; case 6 : return 2; case 7 : return 2; case 8  : return 2; case 9: return 2;
			case 10: return 3; case 11: return 3; 
			case 14: return 4; case 15: return 4;
			case 16: return 5;
		}
		return getUnclassified();
	}

	@Override
	public String getVehicleDescription(int vehclass)
	{
		switch(vehclass) 
		{
			case 1 : return "Pedestrian";
			case 2 : return "Child ped - female";
			case 3 : return "Child ped - male";
			
			case 4 : return "Adult with child";
			case 5 : return "Adult with pets";
			case 6 : return "Jogger";
			case 7 : return "Adult ped - female";
			case 8 : return "Adult ped - male";
			case 9 : return "Adult - vision impaired";
			
			case 10: return "Wheel chair";
			case 11: return "Small powered cart";
			
			case 12: return "Skateboard / scooter";
			case 13: return "Roller blades / skates";
			
			case 14: return "Bicycle";
			case 15: return "Bicycle - BMX";
			
			case 16: return "Horse or camel";
			
			// Any number outside 1–16 gets the parent's description of the unclassified code.
			default: return super.getVehicleDescription(getUnclassified()); 
		}
	}
	
}
