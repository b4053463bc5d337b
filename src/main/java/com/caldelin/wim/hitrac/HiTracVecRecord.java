/*
 * Converts a vehicle record to and from the shared Vehicle type. Lane is kept 0-based here and
 * becomes a 1-based channel on Vehicle. Weights are converted from kg to tonnes and lengths from
 * cm to m.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

public class HiTracVecRecord extends HiTracVehicleRecordBase implements TrafficFileDecoder.VehicleRecordBuilder{

	String siteId			;
	int siteNumber			;
	long date		;
	String laneName			;
	int UNKNOWN_INT_5		;
	int UNKNOWN_INT_6		;
	String directionName	;
	String[] axleName 		;
	int wheelBase			;
	
	/**
	 * Replaces all three axle arrays with zero-filled ones, discarding earlier values. The spacing
	 * array gets one slot per axle, but toVehicle reads only the first axles-1.
	 */
	public final void setAxles(int value){
		axleSpacingCm	= new int[value];
		axleWeightKg  	= new int[value];
		axleName		= new String[value];
		axles			= value;
	}
	
	@Override
	public Vehicle toVehicle() throws Exception{
		return toVehicle(0) ;
	}
	
	/**
	 * A positive statusMask no larger than validity is subtracted from it. For example, validity 5
	 * with mask 4 gives status 1, while validity 3 with mask 4 stays 3. toVehicle() passes 0, so
	 * validity is copied unchanged.
	 */
	public Vehicle toVehicle(int statusMask){
		Vehicle result 	 	= new Vehicle(axles);
		result.setSrcRec(this);
		result.setId(serialNumber);
		result.setChannel(lane+1);
		result.setTime(date);
		result.setSpeed(speedKph);
		result.setVehicleClass(classIndex);

		result.setTemperatureSurface(temperatureSurface);
		result.setTemperatureAir(temperatureSurface);
		result.setLength(lengthCm/100.0);
		if(( statusMask  > 0 )&& (validity >= statusMask))	{
			result.setVendorstatus(validity - statusMask);
		}else {
			result.setVendorstatus(validity);
		}
		// Indexes axle 0 only when there is at least one axle.
		if (axles > 0) {
			result.getAxle(0).setMass(axleWeightKg[0]/1000.0);
		}
		// Axle i takes its spacing from axleSpacingCm[i-1]. For example, 350 cm before axle 1
		// becomes 3.5 m, and 8000 kg becomes 8.0 t.
		for (int i = 1; i < axles; i++) {
			result.getAxle(i).setMass(axleWeightKg[i]/1000.0);
			result.getAxle(i).setSpacing(axleSpacingCm[i-1]/100.0);
		}		
		return result;
	}
	
	
	/**
	 * Only scalar fields are copied. setAxles leaves the axle arrays zero-filled. Length is
	 * truncated to whole cm, so 12.345 m becomes 1234.
	 */
	public void fromVehicle(Vehicle vehicle){

		setAxles(vehicle.numberOfAxles());
		serialNumber 			= vehicle.getId();
		
		lane = vehicle.getChannel()-1;
		
		date 	 				= vehicle.getTime();		
		speedKph 				= vehicle.getSpeed();		
		classIndex 				= vehicle.getVehicleClass();
		temperatureSurface 		= vehicle.getTemperatureSurface();
		lengthCm 				= (int)(vehicle.getLength() * 100.00);
		validity 				= vehicle.getVendorstatus();
	}

}
