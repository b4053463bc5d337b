/*
 * Finds segments whose road or description contains the search text and adds both sets of matches.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkSegment;

import java.util.List;

public class SearchSegmentByDescriptionAndName extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		// Road-name matches are added first, then description matches, so results keep that order.
		List <GCNetworkSegment> roadSegments=trafficServer.getPsOpenGeo().getPsSegments().getSegmentsWithRoadContains(trafficServer.getOpenGeoNetworkID(),input.text);
		addSegments(roadSegments);
		List <GCNetworkSegment> descriptionSegments=trafficServer.getPsOpenGeo().getPsSegments().getSegmentsWithDescriptionContains(trafficServer.getOpenGeoNetworkID(),input.text);
		addSegments(descriptionSegments);
	}
}
