/*
 * Parses the search text as a numeric segment ID and adds that segment when it exists.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkSegment;

public class SearchSegmentByID extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		long ID=Long.parseLong(input.text);
		GCNetworkSegment segment=trafficServer.getPsOpenGeo().getPsSegments().getItem(trafficServer.getOpenGeoNetworkID(),ID);
		// Segments are turned into a result record by convertSegmentRec instead of being added as
		// points.
		if(segment!=null)
			add(convertSegmentRec(segment));
	}
}
