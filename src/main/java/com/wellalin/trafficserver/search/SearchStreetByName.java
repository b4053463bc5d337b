package com.wellalin.trafficserver.search;

import com.wellalin.trafficserver.GCStreet;

import solvedex.traffic.network.GCPropertyAddress;
import solvedex.traffic.network.GCPropertyAddressList;

/**
 * Turns each street that the open-geo address store finds for the search text into a street
 * result.
 */
public class SearchStreetByName extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		// streets whose name starts with the search text
		GCPropertyAddressList streets=trafficServer.getPsOpenGeo().getPsPropertyAddresses().getStreetsStartingWith(trafficServer.getOpenGeoNetworkID(),input.text);
		
		// Each result is made from the address's path name, place name and post code.
		for(GCPropertyAddress street:streets)
			super.addStreet(new GCStreet(street.path.name, street.place.name, street.place.postCode));
	}
}
