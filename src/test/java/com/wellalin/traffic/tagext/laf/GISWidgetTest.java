/*
 * StationInfoArrays built from two stations keeps only the one with coordinates. toStationList
 * then returns that single station with its id 7 and latitude -37.8 still in place.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import org.junit.jupiter.api.Test;

class GISWidgetTest {

	@Test
	void aStationWithoutCoordinatesIsLeftOffTheMap() {
		TrafficMonitoringStation placed = new TrafficMonitoringStation(0);
		placed.setId(7);
		placed.setLatLng(-37.8, 144.9);
		StationList stations = new StationList();
		stations.add(placed);
		stations.add(new TrafficMonitoringStation(2));

		StationList shown = new GISWidget.StationInfoArrays(stations, new GISWidget.BlankLabels()).toStationList();
		assertEquals(1, shown.size());
		assertEquals(-37.8, shown.get(0).getLatLng()[0]);
		assertEquals(7, shown.get(0).getId());
	}
}
