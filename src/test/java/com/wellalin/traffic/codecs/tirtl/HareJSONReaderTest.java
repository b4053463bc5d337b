/*
 * Checks that the Hare JSON reader turns a file of sightings into vehicles sent down a processing
 * tree. The test writes a one-sighting file to a temporary directory, points the reader at it with
 * setAddress, joins a filter that collects what it receives, and runs the tree once.
 */
package com.wellalin.traffic.codecs.tirtl;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.filters.VehicleProcessTree;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HareJSONReaderTest {

	/**
	 * A Hare JSON file with one sighting: producing the file sends that vehicle down the tree.
	 */
	@Test
	void producedSightingsGoForwardAsVehicles(@TempDir File dir) throws Exception {
		File f = new File(dir, "hare.json");
		Files.writeString(f.toPath(), "{\"data\":[{\"sightingId\":\"7\",\"deviceId\":\"D1\",\"latitude\":-37.8,"
			+ "\"longitude\":144.9,\"plateNumber\":\"ABC123\",\"vehicleDetector\":{\"captured\":"
			+ "\"2020-01-31T13:45:07.123\",\"lane\":\"1\",\"vehicleClass\":3,\"centreDistance\":1.5,"
			+ "\"clearance\":3.8,\"axles\":[{\"spacing\":4.2}]}}]}");
		HareJSONReader decoder = new HareJSONReader();
		decoder.setAddress(f.getAbsolutePath());
		final List<Vehicle> vehicles = new ArrayList<Vehicle>();
		// The anonymous filter keeps every vehicle it is given, so the list's size shows how many
		// vehicles the reader sent forward.
		decoder.join(new VehicleFilter() {
			@Override
			protected boolean doFilter(Vehicle vehicle) {
				vehicles.add(vehicle);
				return true;
			}
		});
		new VehicleProcessTree(decoder, new TrafficMonitoringStation(1), new Properties()).process();

		assertEquals(1, vehicles.size());
		// The text sightingId "7" comes back as the numeric id 7, and the single axles entry is
		// read as axle 1 with spacing 4.2.
		assertEquals(7, vehicles.get(0).getId());
		assertEquals(4.2, vehicles.get(0).getAxle(1).getSpacing(), 1e-9);
	}
}
