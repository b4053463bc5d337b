/*
 * Produces per-location speed statistics. The combined report runs the single-location report once
 * per location id and collects the results, in locids order, into a HistogramListReportResult.
 * Each single report streams a location's vehicles through a fresh _SpeedStatsReportResultFilter
 * and returns its computed SpeedStatsReportResult.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.HistogramListReportResult;

public class _SpeedStatisticsReport extends Report {

	public _SpeedStatisticsReport() {
	}

	@Override
	public ReportInfo getInfo() {
		ReportInfo result =
			new ReportInfo(
				"speedstats",
				/*version*/ "1",
				false,
				true,
				false,
				false,
				true,
				true,
				true,
				true,
				1325,
				1326);
		return result;
	}
	
	

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		HistogramListReportResult result = 
			new HistogramListReportResult();
		for(int i = 0; i < locids.length; i++) {
			result.add(doReportSingle(request, locids[i]));
		}
		return result;
	}


	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		UnitFormatter uf = UnitFormatter.create(request.getUser());
		
		// A minClass of -1 makes the filter skip its class test, so the maxClass of 100 has no
		// effect here.
		int minClass = -1;
		int maxClass = 100;
		int bins = request.getParameter("bins", 30);
		// Defaults are 30 bins, and a width given as the string "5", which is parsed in the user's
		// speed units like a supplied value.
		double binWidthKph = uf.parseSpeed(request.getParameter("binwidth", "5"));
		
		_SpeedStatsReportResultFilter result = new _SpeedStatsReportResultFilter(minClass, maxClass, bins, binWidthKph);
		super.getVehiclesFromLocation(
				request,
				locid,
				result,
				/*timeoutsecs*/Integer.MAX_VALUE,
				/*ignoreLogging*/true);

		

		return result.getResult();
	}
	

}
