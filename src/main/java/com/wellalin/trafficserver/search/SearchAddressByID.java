/*
 * Parses the search text as a numeric address ID, looks it up in the open-geo network, and adds it
 * as a point when found.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.network.GCPropertyAddress;

public class SearchAddressByID extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception {
		// Text that is not a number makes parseLong throw out of execute.
		long ID=Long.parseLong(input.text);
		GCPropertyAddress address=trafficServer.getPsOpenGeo().getPsPropertyAddresses().getItem(trafficServer.getOpenGeoNetworkID(),ID);
		if(address!=null)
			super.addPoint(address);
	}
}
