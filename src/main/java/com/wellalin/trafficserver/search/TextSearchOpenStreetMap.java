/*
 * Sends the search text to a Nominatim client and adds each place it returns as a network point.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkPoint;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import org.osm.Nominatim;
import org.osm.NominatimResultItem;

public class TextSearchOpenStreetMap extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	private Function<String,File> search;
	private Nominatim n;
	/**
	 * The query passes these two arrays as the corner bounds.
	 */
	private double[] boundTopLeft_LatLong;
	private double[] boundBottomRight_LatLong;
	@Override
	protected void afterInit() {
		search=trafficServer.newDownloader("search");
		n=new Nominatim(search);
	}
	@Override
	protected void execute() throws Exception {
		// The text, both bounds and a limit of 10 go to the query, and each place is converted
		// through the spatial search's toPoint.
		List<NominatimResultItem> items=n.query(input.text,boundTopLeft_LatLong,boundBottomRight_LatLong,10);
		for(NominatimResultItem item:items){
			GCNetworkPoint p=SpatialSearchOpenStreetMap.toPoint(item);
			super.addPoint(p);
		}
	}
}
