/*
 * Speed compliance report that always covers every logging position of the site, whatever
 * locations were requested. SpeedingAnalysisResult serves as both the filter fed with vehicles and
 * the returned result, so it is configured before the fetch.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.SpeedingAnalysisResult;

public class _SpeedingAnalysis extends Report {

	public _SpeedingAnalysis() {
	}


	@Override
	public ReportInfo getInfo() {
		ReportInfo result =
			new ReportInfo(
				"speedcompliance",
				/*version*/ "1",
				ReportInfo.ReportParam.createArray("timetolerancemin"),
				/*grouplevel*/false,
				/*monthly*/false,
				true,
				/*canresume*/false,
				/*simplesort*/true,
				/*report*/true,
				/*comments*/true,
				/*outputerrors*/true,
				/*canfilter*/false,
				/*advancedFilters*/false,
				/*turningfriendly*/true,
				/*metricfield*/true,
				/*downloadable*/true,
				1817,1818);
		return result;
	}	

	
	@Override
	protected ReportResult doReportSingle(ReportRequest request, int streamid) throws Exception {
		return doReportCombined(request, null);
	}
	
	@Override
	public ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		// Overwriting locids is what lets doReportSingle pass null.
		locids = request.getSite().getLoggingPositions().toArray();//always use all logging positions of the site
		SpeedingAnalysisResult result =
			new SpeedingAnalysisResult();
		
		// Defaults to 30 minutes, which is passed on in milliseconds as 30 × MSEC_IN_MINUTE.
		int daytimeToleranceMin = request.getParameter("timetolerancemin", 30);
		// The site, tolerance and vehicle classifier are set before any vehicles are fed in.
		result.setVars(request.getSite(), daytimeToleranceMin * TimeUtils.MSEC_IN_MINUTE, request.getVehicleClassifier());
		
		super.getVehiclesFromLocations(
				request,
				locids,
				result,
				-1,
				false);

		return result;
	}
	

	
}
