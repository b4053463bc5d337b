/*
 * Defines a seven-class urban scheme whose classes carry a super type, an average axle count and
 * flags for stepping, travelling and stopping on sidewalks and roads. Lookups by class number fall
 * back to class 0 or the unclassified description when the number is at or above the class count,
 * while a negative number indexes the array directly. getVehicleClass answers 6 for every vehicle.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

public class CitySurfaceClassifier extends VehicleClassifier
{
	public CitySurfaceClassifier()
	{
		super.setNameDescription(
				7,	// should match the noc below
				"Wellalin City Surface",
				"Classifies urban traffic by the kind of surfaces it uses");
		
		//	Fabricate seven classes ... this 'aint FHWA
		vehClasses[0] = new CitySurfaceUsageAttributes("Error",			VehicleClassificationSuperType.error,				0,		false,	false,	false,	false,	false);
		// The flags after the axle count run: can use steps, travel on sidewalk, stop on sidewalk,
		// travel on road, stop on road. For example, the cyclist row may do all of these except
		// stop on the road.
		vehClasses[1] = new CitySurfaceUsageAttributes("Pedestrian",	VehicleClassificationSuperType.other_nonpowered,	0,		true,	true,	true,	false,	false);
		vehClasses[2] = new CitySurfaceUsageAttributes("Cyclist",		VehicleClassificationSuperType.other_nonpowered,	2,		true,	true,	true,	true,	false);
		vehClasses[3] = new CitySurfaceUsageAttributes("Motorcyclist",	VehicleClassificationSuperType.motorcycles,			2,		false,	false,	true,	true,	true);
		vehClasses[4] = new CitySurfaceUsageAttributes("Private car",	VehicleClassificationSuperType.passenger_cars,		2,		false,	false,	false,	true,	true);
		vehClasses[5] = new CitySurfaceUsageAttributes("Taxi",			VehicleClassificationSuperType.passenger_cars,		2,		false,	false,	false,	true,	true);
		vehClasses[6] = new CitySurfaceUsageAttributes("Truck or bus",	VehicleClassificationSuperType.single_unit_trucks,	3,		false,	false,	false,	true,	true);
	}
	
	/**
	 * An inner non-static class, so each instance belongs to an enclosing classifier; it adds five
	 * surface usage flags to VehicleClassification.
	 */
	public class CitySurfaceUsageAttributes extends VehicleClassification
	{
		public CitySurfaceUsageAttributes(
				String name,
				VehicleClassificationSuperType vcst,
				double apv,
				boolean us,
				boolean tos,
				boolean sos,
				boolean tor,
				boolean sor)
		{
			super(name);
			
			super.setAverageAxlesPerVehicle(apv);
			
			this.superType = vcst;

			this.canUseSteps = us;
			
			this.canTravelOnSidewalk = tos;
			this.canStopOnSidewalk = sos;
			
			this.canTravelOnRoad = tor;
			this.canStopOnRoad = sor;
		}
		
		public	boolean	canUseSteps;
		public	boolean	canTravelOnSidewalk;
		public	boolean	canStopOnSidewalk;
		public	boolean	canTravelOnRoad;
		public	boolean	canStopOnRoad;
	}

	/**
	 * Resolves the property through the stored class, using class 0 for any number at or beyond
	 * the class count. The cast holds because the constructor fills every slot with
	 * CitySurfaceUsageAttributes.
	 */
	public Object get(
			int vehClass,
			VehicleClassification.VehClassSchemeProperty property)
	{
		CitySurfaceUsageAttributes 	csca;

		csca = (CitySurfaceUsageAttributes)vehClasses[0];

		if(vehClass < vehClasses.length)
			csca = (CitySurfaceUsageAttributes)vehClasses[vehClass];

		return csca.get(property);
	}

	
	@Override
	public int getNumberOfClasses() {
		// Follows the array length, seven here, instead of a constant.
		return vehClasses.length;
	}
	
	@Override
	public int getVehicleClass(Vehicle vehicle) throws Exception
	{
		return 6;	// return truck
	}

	@Override
	public int getMinimum()
	{
		return 0;
	}
	
	@Override
	public int getMaximum()
	{
		// Classes run from 0 to length minus one, so 0 to 6 here.
		return vehClasses.length-1;
	}

	@Override
	public String getVehicleDescription(int vehclass)
	{
		// An out-of-range number takes the base class description of the unclassified class
		// number.
		if(vehclass < vehClasses.length)
			return vehClasses[vehclass].getName();
		else
			return super.getVehicleDescription(this.getUnclassified());
	}

	@Override
	public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop)
	{
		Object result = null;

		// Unlike get, an out-of-range class yields null here instead of class 0's property.
		if(vehClass < vehClasses.length)
			result = vehClasses[vehClass].get(prop);

		return result;
	}

	public	CitySurfaceUsageAttributes getSurfaceUsageAttributes(int vehclass)
	{
		// An out-of-range number falls back to the Error entry at index 0.
		if(vehclass < vehClasses.length)
			return (CitySurfaceUsageAttributes)this.vehClasses[vehclass];
		
		return (CitySurfaceUsageAttributes)this.vehClasses[0];
	}
}
