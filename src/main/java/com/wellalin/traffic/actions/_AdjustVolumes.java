/*
 * Takes a year and a station group name from the request and runs every station found in that
 * group through a StationACF_Glue filter built for that year and the calling user. The station
 * search does all the work, and the action returns null.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;

public class _AdjustVolumes extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		// read params
		int yearToUpdateTo = request.assertInt("_yearfrom");
		String stationGroup = request.assertString("_sitegroup");
		
		VehicleFilter glue = new StationACF_Glue(yearToUpdateTo, request.getUser());
		
		// The filter is handed to the search in the same slot where other actions pass a
		// StationList to collect results, so it receives the matched stations.
		super.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroup, true, true, -1, glue);
		
		
		return null;
	}

}
