package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;

/**
 * Writes each vehicle as the renderer's condensed side view: a small table of the vehicle's
 * time, location, class, speed, sizes and masses above its axle diagram.
 */
public class VehicleHTMLCondensedWriter extends VehicleHTMLWriter {

	public boolean doFilter(Vehicle vehicle) throws Exception {
		// Returns true for every vehicle; none is filtered out here.
		renderer.drawSideViewCondensed(vehicle, super.getPrintWriter());
		return true;
	}
}
