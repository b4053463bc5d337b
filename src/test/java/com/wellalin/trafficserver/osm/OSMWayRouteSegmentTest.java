/*
 * Builds a route from one two-way primary way of two nodes and checks its negative segment. That
 * segment must run from node 2 back to node 1. Node 2 lies east of node 1 at the same latitude, so
 * the segment's direction is west.
 */
package com.wellalin.trafficserver.osm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osm.OSMNode;
import org.osm.OSMWay;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.network.GCNetworkSegment;

class OSMWayRouteSegmentTest {

	@Test
	void theNegativeSegmentOfATwoWayWayRunsFromItsLastNodeBack() {
		OSMWay way = new OSMWay(10, List.of(new OSMNode(1, -37.80, 144.90), new OSMNode(2, -37.80, 144.9125)), Map.of("highway", "primary"));
		OSMRelationToRouteComputer computer = new OSMRelationToRouteComputer(List.of(), null);
		computer.addWay(way);

		GCNetworkSegment back = computer.computeRoute().negative.segments().get(0);
		assertEquals(2, back.getOrigin().OSM);
		assertEquals(1, back.getDestination().OSM);
		assertEquals(ChannelDirEnum.w, back.getDirection());
	}
}
