/*
 * Produces a load spectra report by feeding vehicles from one or several locations through a
 * filter built from five request parameters, then returning the filter's own result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _AustroadsdgLoadSpectraReport extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo info = new ReportInfo("austrdspave", 
				"3", 
				ReportInfo.ReportParam.createArray("bins", "binwidth", "vehclasslow", "vehclasshigh", "minmass"),
				true,
				false,
				true,
				false,
				true,
				true,
				true,
				true,
				true,
				true,
				true,
				true,
				true,
				87,
				88
		);
		return info;
	}

	
	public ReportResult doReportSingle(ReportRequest req, int locid) throws Exception {

		
		// Defaults apply when parameters are absent: classes -999999 to 999999, 40 bins of width
		// 10.0, and a minimum mass of 0.0.
		_ALSRFilter filter = new _ALSRFilter(
				req.getParameter("vehclasslow", -999999),
				req.getParameter("vehclasshigh", 999999),
				req.getParameter("bins", 40),
				req.getParameter("binwidth", 10.0),
				req.getParameter("minmass", 0.0));

		// Only the single-location path sets the location id on the filter. The combined path
		// below leaves it unset.
		filter.setLocId(locid);
		
		getVehiclesFromLocation(req, locid, filter, Integer.MAX_VALUE, true);
		
		return filter.getResult();
	}

	
	public ReportResult doReportCombined(ReportRequest req, int[] locids) throws Exception {
		_ALSRFilter filter = new _ALSRFilter(
				req.getParameter("vehclasslow", -999999),
				req.getParameter("vehclasshigh", 999999),
				req.getParameter("bins", 40),
				req.getParameter("binwidth", 10.0),
				req.getParameter("minmass", 0.0));
				
		getVehiclesFromLocations(req, locids, filter, Integer.MAX_VALUE, true);
		
		return filter.getResult();
	}

}
