/*
 * Single-location report that streams the location's vehicles for the request window through a
 * TandemDriveSpacingFilter and returns that filter's result. The axle count, group count, day-bin
 * width and vehicle class come from request parameters, and the default axle count depends on the
 * license.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _TandemDriveAxlesReport extends Report
{

	@Override
	public ReportInfo getInfo() {
		ReportInfo result= new ReportInfo(
				"tandemdriveaxle",
				"1", // version
				false, // consolidating
				true, // single
				false, // combined
				false, // import vehicles
				false, // import additional
				true,	// import BCM
				false, // import tallies
				true, // import survey data
				570,
				571
				);
		return result;
	}

	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid)
	throws Exception {
		// The defaults are 5 axles when the license has FHWA, otherwise 6, plus 3 groups and a
		// day-bin width of 7.
		int defaultAxles= WimnetWebHelper.getWimnetService().getLicense().hasFHWA() ? 5 : 6;
		int axles= request.getParameter("numaxles", defaultAxles);
		int grps= request.getParameter("numgroups", 3);
		TandemDriveSpacingFilter filter=
			new TandemDriveSpacingFilter(request.getFromTime(), request.getToTime(),
					request.getParameter("daybinwidth", 7),
					axles, grps);
		// The same axle and group counts go to both the filter and the vehicle query, so the
		// filter only sees vehicles selected with its own settings.
		getVehiclesFromLocation(request.getFromTime(), request.getToTime(), locid,
				filter, axles, grps,
				request.getParameter("vehclass", -1),
				-1,//lanenumber
				true
		);

		return filter.getResult();
	}

}
