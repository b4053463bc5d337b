/*
 * Parses the search text as a numeric point ID and adds that network point when it exists.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkPoint;

public class SearchPointByID extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		// Non-numeric text makes parseLong throw out of execute.
		long ID=Long.parseLong(input.text);
		GCNetworkPoint point=trafficServer.getPsOpenGeo().getPsPoints().getItem(trafficServer.getOpenGeoNetworkID(),ID);
		if(point!=null)
			super.addPoint(point);
	}
}
