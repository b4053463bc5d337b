/*
 * Finds property addresses in the open-geo network whose source ID equals the search text and adds
 * them all as results.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCPropertyAddressList;

import java.util.ArrayList;
import java.util.List;

public class SearchAddressBySourceID extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		// The lookup takes a list of source IDs, so the single search text goes into a one-element
		// list.
		List<String> sourceIDs=new ArrayList<>();
		sourceIDs.add(input.text);
		GCPropertyAddressList addresses=trafficServer.getPsOpenGeo().getPsPropertyAddresses().getAddressesWithSourceID(trafficServer.getOpenGeoNetworkID(),sourceIDs);
		super.addAddresses(addresses);
	}
}
