/*
 * Adds the network points found near the search coordinate, capped at MAX_SIZE points.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.formats.CoordinateObjectComputation;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkPointList;

import java.util.ArrayList;
import java.util.List;

public class SpatialSearchPoints extends TrafficServerSearchCondition<TrafficServerSpatialSearchInput> {
	/**
	 * Public and mutable, so callers may raise or lower the cap.
	 */
	public int MAX_SIZE=100;
	
	@Override
	protected void execute() throws Exception {
		GCNetworkPointList result=get(input.getCoordinate(),input.radiusM);
		for(GCNetworkPoint p:result)
			super.addPoint(p);
	}
	
	/**
	 * Can also be called directly by other code, apart from execute.
	 */
	public GCNetworkPointList get(LatLongCoordinate pt,double radiusM) throws Exception {
		GCNetworkPointList nearbyPoints=trafficServer.getPsOpenGeo().getPsPoints().getPointsNearTo(trafficServer.getOpenGeoNetworkID(), pt,radiusM);
		// Sorting by proximity runs only when the cap is passed, so 250 found points leave the
		// nearest 100 in the same list object.
		if(nearbyPoints.size()>MAX_SIZE){
			CoordinateObjectComputation.sortByProximity(nearbyPoints,pt);
			List<GCNetworkPoint> reduced=new ArrayList<>();
			for(int i=0;i<MAX_SIZE;i++)
				reduced.add(nearbyPoints.get(i));
			nearbyPoints.clear();
			nearbyPoints.addAll(reduced);
		}
		return nearbyPoints;
	}
}
