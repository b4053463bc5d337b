/*
 * Side-view HTML writer that draws only vehicles with stored images, using photo type vehimage.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Vehicle;

public class VehicleHTMLImageWriter extends VehicleHTMLWriter {
	protected String showPhotoType() {	
		return "vehimage";
	}

	/**
	 * Counts stored images by location and time; a vehicle without any is not drawn but still
	 * passes on.
	 */
	public boolean doFilter(Vehicle vehicle) throws Exception {
		int numImages = WimnetWebHelper.getWimnetService().getPs().getPsVehicleImages().
		numberOfVehicleImages(vehicle.getLocId(),vehicle.getTime());
		if (numImages > 0) return super.doFilter(vehicle);
		else return true;
	}
}
