/*
 * Looks up one station, using the search text as its station ID, and adds it.
 */
package com.wellalin.trafficserver.search;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class SearchStationByName extends TrafficServerSearchCondition<TrafficServerTextSearchInput>{
	@Override
	public void execute() throws Exception{
		TrafficMonitoringStation stn=trafficServer.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, input.text,false);
		addStation(stn);
	}
}
