/*
 * Turns the station group whose description matches the search text into one result placed at the
 * group's centroid.
 */
package com.wellalin.trafficserver.search;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;

import solvedex.traffic.formats.GeoType;

public class SearchByStationGroup extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception{
		SiteGroup sg=trafficServer.getService().getPs().getPsSitegroup().getSiteGroupByDescription(input.text);
		// Private groups give no result at all.
		if(sg.isPrivate()) return;
		GeoType gt=GeoType.group;
		// Region groups are shown with the region geo type, and every other category as a plain
		// group.
		if(sg.getCategory()==StationGroupCategory.regn) gt=GeoType.region;
		TrafficServerSearchResultObject rec=
			new TrafficServerSearchResultObject(sg,sg.getName(),sg.getDescription(),sg.getCategoryAsString(),gt);
		// The centroid is looked up by the group's name, not by the description that was searched.
		double[] latLng=trafficServer.getService().getPs().getPsSitegroup().getCentroid(sg.getName());
		rec.c.setLatLng(latLng);
		add(rec);
	}
}
