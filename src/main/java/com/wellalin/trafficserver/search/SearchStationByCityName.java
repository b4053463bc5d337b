/*
 * Sums up all stations in the city named by the search text as one city result placed at their
 * centre.
 */
package com.wellalin.trafficserver.search;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import solvedex.traffic.formats.GeoType;

public class SearchStationByCityName extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception{
		StationList stations=new StationList();
		trafficServer.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_CITY,input.text,false,false, -1, stations);
		// A city with no stations gives no result.
		if(stations.size()>0){
			// The record carries no data object; its name and description are the uppercased text
			// and its category is the count, such as "3 stations".
			TrafficServerSearchResultObject rec=new TrafficServerSearchResultObject(null,
					input.text.toUpperCase(),input.text.toUpperCase(),stations.size()+" stations",GeoType.city);
			// The centre comes back as an array with latitude first and longitude second.
			double[] latlng=stations.getCenter();
			rec.getCoordinate().setLatLng(latlng[0], latlng[1]);
			add(rec);
		}
	}
}
