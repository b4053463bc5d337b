/*
 * Lists the stations of one station group as a site-list result, using the station lookup
 * inherited from _AnnualSiteStats.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.SiteListReportResult;

public class _StationMaintenanceReport  extends _AnnualSiteStats  {

	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo (
			"stationmaintenance",
			"2",
			false,//CL_useprevious
			false,//CL_single
			true,//CL_sitegroup
			false,//CL_roadcond_function
			true,//CL_region
			false,//CL_sitelist
			false,//CL_vehicle
			false,//CL_vehiclelength
			317	, //CL_name
			318	  //CL_description
		);
		return result;
	}

	@Override
	protected ReportResult doReportGroup(ReportRequest request, String stationGroupName) throws Exception {
		// The _format parameter defaults to "focus", and only that value makes the station lookup
		// include locations.
		String param = request.getParameter("_format", "focus");

		boolean getLocations = param.equals("focus");
		StationList sites = super.getStationsInGroup(stationGroupName, false, getLocations);
		SiteListReportResult result = new SiteListReportResult();
		result.setSites(sites);
		return result;
	}
}
