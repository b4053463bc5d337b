/*
 * Adds every route in the open-geo network whose name starts with the search text, one result per
 * route.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRouteList;

public class SearchRouteByNameStarting extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		GCNetworkRouteList routes=trafficServer.getPsOpenGeo().getPsRoutes().getRouteFromNameStarting(trafficServer.getOpenGeoNetworkID(),input.text);
		for(GCNetworkRoute r:routes)
			super.addRoute(r);
	}
}
