package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleXMLWriter;
import com.ixnovia.io.XMLWriter;

/**
 * A vehicle XML writer that reports use to write single vehicles into their own XML.
 */
class VehicleXMLWriterForReport extends VehicleXMLWriter {

	@Override
	public void printVehicle(XMLWriter pw, Vehicle vehicle) {
		// Writes exactly as the vehicle XML writer does; nothing is added here.
		super.printVehicle(pw, vehicle);
	}
}
