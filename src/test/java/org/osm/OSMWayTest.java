/*
 * Checks how an OSM way's tags decide one-way travel and node direction, how numeric tags are read
 * with units and fallbacks, and how highway values map to the known highway enum.
 */
package org.osm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OSMWayTest {

	private static OSMWay way(Map<String, String> tags) {
		// Nodes 10 then 11 in drawing order, so the origin and destination show whether the way
		// was reversed.
		return new OSMWay(1, Arrays.asList(new OSMNode(10, 1, 1), new OSMNode(11, 1, 2)), tags);
	}

	@Test
	void onewayFollowsTheOsmTagging() {
		assertFalse(way(Map.of("highway", "primary")).isOneWay());
		assertTrue(way(Map.of("highway", "primary", "oneway", "yes")).isOneWay());
		// implied by a motorway or a roundabout, unless oneway=no
		assertTrue(way(Map.of("highway", "motorway")).isOneWay());
		assertTrue(way(Map.of("highway", "tertiary", "junction", "roundabout")).isOneWay());
		assertFalse(way(Map.of("highway", "motorway", "oneway", "no")).isOneWay());
		// oneway=-1 runs against the drawing order: the nodes are kept in the direction of travel
		OSMWay reverse = way(Map.of("highway", "primary", "oneway", "-1"));
		assertTrue(reverse.isOneWay());
		assertEquals(11, reverse.getOrigin().ID);
		assertEquals(10, reverse.getDestination().ID);
	}

	@Test
	void speedsAreReadInKilometresPerHour() {
		OSMWay.Tags tags = way(Map.of("maxspeed", "30 mph", "lanes", "2", "width", "none")).getTags();
		// 30 mph × 1.609344 = 48.28032 km/h.
		assertEquals(48.28032, tags.getValueAsDouble("maxspeed", 0), 1e-9);
		assertEquals(2, tags.getValueAsDouble("lanes", 0));
		// A non-numeric value such as none gives the supplied default, the same as a missing tag.
		assertEquals(-1, tags.getValueAsDouble("width", -1));
		assertEquals(-1, tags.getValueAsDouble("missing", -1));
		assertEquals(OSM_WKHighwayEnum.proposed, way(Map.of("highway", "proposed")).getWKHighwayType());
		// An unknown highway value maps to null rather than throwing.
		assertNull(way(Map.of("highway", "made_up")).getWKHighwayType());
	}
}
