/*
 * Checks that ESRIStaticMap turns the stations it is given as markers into features of the web map
 * JSON it prepares, reading that JSON through its private ptu field by reflection.
 */
package com.wellalin.traffic.thirdparty.esri;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class ESRIStaticMapTest {

	@Test
	void aGreenMarkerIsDrawnGreen() throws Exception {
		ESRIStaticMap map = new ESRIStaticMap();
		map.setWidthHeightZoom(new double[] { -37.8, 144.9 }, 400, 300, 12);
		TrafficMonitoringStation stn = new TrafficMonitoringStation(0);
		stn.setLatLng(-37.8, 144.9);
		map.addMarker(stn, "green");
		StationList more = new StationList();
		more.add(stn);
		map.addMarkers(more, "green");

		Field ptu = ESRIStaticMap.class.getDeclaredField("ptu");
		ptu.setAccessible(true);
		ExportWebMapSpec spec = ((PrintingToolsUtility) ptu.get(map)).params.Web_Map_as_JSON;
		var features = spec.operationalLayers.get(0).featureCollection.layers.get(0).featureSet.features;
		// The colour is an RGBA array, so "green" is expected as full green with full alpha.
		assertArrayEquals(new int[] { 0, 255, 0, 255 }, features.get(0).symbol.color);
		// The same station is added twice, once alone and once in a list, and both additions
		// produce a feature.
		assertEquals(2, features.size());
	}
}
