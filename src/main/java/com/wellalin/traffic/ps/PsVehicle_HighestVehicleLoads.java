/*
 * A vehicle summary built from a single row of highest vehicle load results.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.VehicleSummary;

public class PsVehicle_HighestVehicleLoads 
	extends VehicleSummary {
	/**
	 * The weight becomes the gross mass and the length becomes the wheelbase.
	 */
	PsVehicle_HighestVehicleLoads(int locId,
			                      long vid,
			                      double weight,
			                      double length,
			                      long d,
			                      int axles) {
		super.setLocId(locId);
		super.setId(vid);
		super.setGrossMass(weight);
		super.setWheelbase(length);
		super.setTime(d);
		super.setNumberOfAxles(axles);
	}
}
