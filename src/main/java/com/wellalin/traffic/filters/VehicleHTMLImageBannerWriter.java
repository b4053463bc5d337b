/*
 * Image writer variant that passes vehimagebanner as the renderer's photo type.
 */
package com.wellalin.traffic.filters;

public class VehicleHTMLImageBannerWriter extends VehicleHTMLImageWriter {
	protected String showPhotoType() {	
		return "vehimagebanner";

	}
}
