/*
 * Fetches the intersections that the open-geo network returns for the search text, read as a
 * region name, and adds them as results.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkStation;

import java.util.List;

public class SearchIntersectionByRegionName extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		List<GCNetworkStation> intersections=trafficServer.getPsOpenGeo().getPsIntersections().getAllIntersections(trafficServer.getOpenGeoNetworkID(),input.text);
		super.addIntersections(intersections);
	}
}
