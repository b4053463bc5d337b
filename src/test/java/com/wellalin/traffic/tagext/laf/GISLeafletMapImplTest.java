/*
 * Prints the ShowSites Leaflet script for two stations into a string and checks that it holds an
 * addPoint call only for the station given coordinates. The second station, never given a
 * position, must not appear as a point at 0.0, 0.0.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.security.User;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class GISLeafletMapImplTest {

	@Test
	void aStationWithoutCoordinatesIsLeftOffTheMap() throws Exception {
		TrafficMonitoringStation placed = new TrafficMonitoringStation(0);
		placed.setLatLng(-37.8, 144.9);
		StationList stations = new StationList();
		stations.add(placed);
		stations.add(new TrafficMonitoringStation(0));

		StringWriter script = new StringWriter();
		new GISLeafletMapImpl.LeafletPrintOperation_ShowSites(new GISWidget.JavascriptAppInterface(new User("admin")), stations)
				.print(null, new PrintWriter(script, true));
		assertTrue(script.toString().contains("addPoint(-37.8, 144.9"), script.toString());
		assertFalse(script.toString().contains("addPoint(0.0, 0.0"), script.toString());
	}
}
