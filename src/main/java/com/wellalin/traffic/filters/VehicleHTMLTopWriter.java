/*
 * Writes a top-view drawing of each vehicle and passes every vehicle on.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;

public class VehicleHTMLTopWriter extends VehicleHTMLWriter {
	public boolean doFilter(Vehicle vehicle) throws Exception {
		renderer.drawTopView(vehicle, 30, super.getPrintWriter());
		return true;
	}
}
