/*
 * Reverse-geocodes the search coordinate through a Nominatim client and adds each returned place
 * as a network point. toPoint is static and is also used by the text search.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkPoint;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import org.osm.Nominatim;
import org.osm.NominatimResultItem;

public class SpatialSearchOpenStreetMap extends TrafficServerSearchCondition<TrafficServerSpatialSearchInput>{
	private Function<String,File> search;
	private Nominatim n;
	@Override
	protected void afterInit() {
		// afterInit must run before execute, because execute uses the client built here.
		search=trafficServer.newDownloader("search");
		n=new Nominatim(search);
	}
	@Override
	protected void execute() throws Exception {
		List<NominatimResultItem> items=n.reverse(input.coordinate.getLatitude(),input.coordinate.getLongitude());
		for(NominatimResultItem item:items){
			GCNetworkPoint p=toPoint(item);
			super.addPoint(p);
		}
	}
	/**
	 * The OSM ID becomes the point's ID, the display name its source ID, and the result point its
	 * coordinate.
	 */
	protected static GCNetworkPoint toPoint(NominatimResultItem item){
		GCNetworkPoint p=new GCNetworkPoint();
		p.setID(item.osm_id);
		p.sourceID=item.display_name;
		p.getCoordinate().setLatLng(item.point.toLatLngHeight());
		return p;
	}
}
