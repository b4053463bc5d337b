package com.wellalin.traffic.thirdparty.google;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.StationCodecDefinition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.queries.SiteFormatQuery;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Google Earth station format as the station format query lists it: stations exported with
 * its writer are imported back with its reader and the format's parameters.
 */
class KMLReaderTest {

	/**
	 * Takes the format from the same query that lists it, so its reader and writer are the ones
	 * offered. It fails outright rather than returning null.
	 */
	private static StationCodecDefinition googleEarth() throws Exception {
		for (StationCodecDefinition d : new SiteFormatQuery(null).queryDefaultCodecDefinitions(true, true))
			if (d.getId().equals("googleearth"))
				return d;
		throw new AssertionError("no googleearth station format");
	}

	@Test
	void exportedStationsReadBack(@TempDir File dir) throws Exception {
		StationCodecDefinition format = googleEarth();
		assertTrue(format.hasReader() && format.hasWriter());

		TrafficMonitoringStation s = new TrafficMonitoringStation(0);
		s.setClientID("A12");
		s.setLatLng(-37.81, 144.96);
		s.setDescription("Princes Bridge");
		s.setRoad("St Kilda Rd");
		File kml = new File(dir, "stations.kml");
		// The station has no logging positions of its own. The ones read back come from the layout
		// parameter.
		format.newWriter(null).write(kml, s, null);

		// layout: one lane north (from the south) and one south; id prefix; WIM; two description lines
		StationList read = format.newReader().read(kml, new String[] { "1511151521", "vic-", "true", "2", "name" });
		assertEquals(1, read.size());
		TrafficMonitoringStation back = read.get(0);
		// The reader adds the prefix and lower-cases the id, so A12 reads back as vic-a12.
		assertEquals("vic-a12", back.getClientID());
		assertEquals(-37.81, back.getLatLng()[0], 1e-9);
		assertEquals(144.96, back.getLatLng()[1], 1e-9);
		assertEquals("Princes Bridge", back.getDescription());
		assertEquals("St Kilda Rd", back.getRoad());
		// Two positions, one for each lane of the layout.
		assertEquals(2, back.getLoggingPositions().size());
		assertEquals(5, back.getPosition(1).getDirection().code());
		assertTrue(back.isWIMStation());
	}
}
