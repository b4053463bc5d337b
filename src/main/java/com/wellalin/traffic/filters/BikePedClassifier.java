/*
 * Defines a four-class scheme of error, pedestrian, cyclist and vehicle, with fixed class
 * attributes built in the constructor. getVehicleClass answers class 0 for every vehicle, and the
 * class super type property is answered by explicit branches rather than read from the stored
 * classes.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

public class BikePedClassifier extends VehicleClassifier
{
	public BikePedClassifier()
	{
		super.setNameDescription(
				4,	// should match the noc, below ... sorry!
				"Bike Ped Vehicle",
				"Classifies bicycles, pedestrians and vehicles");

		//	Fabricate four classes ... this 'aint FHWA
		vehClasses[0] = createVC("Error",		VehicleClassificationSuperType.error,				0,		0,		0,		0,		0);
		vehClasses[1] = createVC("Pedestrian",	VehicleClassificationSuperType.other_nonpowered,	0,		0,		0,		0,		0);
		vehClasses[2] = createVC("Cyclist",		VehicleClassificationSuperType.other_nonpowered,	2,		2,		2,		0,		1);
		vehClasses[3] = createVC("Vehicle",		VehicleClassificationSuperType.passenger_cars,		2.1,	2,		100,	1,		100);		//	shiver!
	}
	
	@Override
	public long getGCID()
	{
		return 1569303299000L;
	}
	
	@Override
	public int getNumberOfClasses() 
	{
		return 4;
	}

	@Override
	public int getVehicleClass(Vehicle vehicle) throws Exception
	{
		// Every vehicle is placed in class 0, the Error class, whatever its axles or speed.
		return 0;
	}

	@Override
	public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop)
	{
		// Only class_stype is answered: class 1 gives pedestrians, class 2 other_nonpowered and
		// class 3 passenger_cars. Class 0, any other class number and every other property fall
		// through to null.
		if(prop==VehicleClassification.VehClassSchemeProperty.class_stype)
		{
			if(vehClass == 1)	
				return VehicleClassificationSuperType.pedestrians;
			else if(vehClass == 2)
						
				return VehicleClassificationSuperType.other_nonpowered;
			else if(vehClass == 3)				
				return VehicleClassificationSuperType.passenger_cars;
		}
		
		return null;
	}
}
