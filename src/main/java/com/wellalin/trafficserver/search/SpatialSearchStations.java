/*
 * Adds the stations around the search coordinate, found by centroid with a radius in kilometres.
 */
package com.wellalin.trafficserver.search;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;

public class SpatialSearchStations extends TrafficServerSearchCondition<TrafficServerSpatialSearchInput>{
	@Override
	public void execute() throws Exception{
		// The site store reads this array as latitude, longitude, then radius in kilometres.
		double[] params=new double[]{input.coordinate.getLatitude(),input.coordinate.getLongitude(),input.radiusKm()};
		StationList stations=new StationList();
		trafficServer.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_CENTROID,params,false,false, -1, stations);
		addStations(stations);
	}
}
