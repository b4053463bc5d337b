/*
 * Adds the open-geo segments whose source ID equals the search text.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkSegment;

import java.util.ArrayList;
import java.util.List;

public class SearchSegmentBySourceID extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		// The store takes a list of source IDs, so the text is wrapped in a one-element list.
		List<String> sourceIDs=new ArrayList<>();
		sourceIDs.add(input.text);
		List <GCNetworkSegment> segments=trafficServer.getPsOpenGeo().getPsSegments().getSegmentsWithSourceID(trafficServer.getOpenGeoNetworkID(),sourceIDs);
		addSegments(segments);
	}
}
