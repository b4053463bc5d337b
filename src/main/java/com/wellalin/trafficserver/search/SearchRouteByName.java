/*
 * Looks up the single route whose name matches the search text and adds it as a result.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkRoutePair;

public class SearchRouteByName extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		// The lookup gives back a route pair, which is passed to addRoute as one object.
		GCNetworkRoutePair p=trafficServer.getPsOpenGeo().getPsRoutes().getRouteFromName(trafficServer.getOpenGeoNetworkID(),input.text,false);
		super.addRoute(p);
	}
}
