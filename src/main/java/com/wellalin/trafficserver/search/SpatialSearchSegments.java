/*
 * Adds the segments near the search coordinate, from this server's network or from other networks.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkSegmentList;
import solvedex.traffic.network.math.ComputeNearestDistanceTo;

public class SpatialSearchSegments extends TrafficServerSearchCondition<TrafficServerSpatialSearchInput>{
	/**
	 * True searches this server's own network; false searches the other networks.
	 */
	private final boolean myNetworkOrOtherNetworks;
	
	/**
	 * Package-private, so only code in this package can choose the network.
	 */
	SpatialSearchSegments(boolean whichNetwork){
		this.myNetworkOrOtherNetworks=whichNetwork;
	}

	@Override
	public void execute() throws Exception {
		GCNetworkSegmentList segments=null;
		if(myNetworkOrOtherNetworks)
			segments=trafficServer.getPsOpenGeo().getPsSegments().getSegmentsNear(trafficServer.getOpenGeoNetworkID(),input.getCoordinate(),input.radiusM);
		else
			segments=trafficServer.getPsOpenGeo().getPsSegments().getSegmentsNear_OtherNetworks(trafficServer.getOpenGeoNetworkID(),input.getCoordinate(),input.radiusM);
		// When the input flag is set, the found segments pass through filterWithin with the same
		// coordinate and radius before being added.
		if(input.KLUDGE_FILTER)
			segments=ComputeNearestDistanceTo.filterWithin(segments,input.getCoordinate(),input.radiusM);
		addSegments(segments);
	}
}
