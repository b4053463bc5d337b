/*
 * Adds as a result each urban area in the open-geo network that the store returns for the search
 * text.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCNetworkArea;

import java.util.List;

public class SearchCityByName extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		List<GCNetworkArea> areas=trafficServer.getPsOpenGeo().getPsUrbanAreas().getNetworkAreas(trafficServer.getOpenGeoNetworkID(),input.text,false);
		for(GCNetworkArea p:areas)
			super.addArea(p);
	}
}
