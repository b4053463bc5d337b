/*
 * Passes the groupleft and groupright parameters to analyzeUnion and returns a new, empty
 * MapReportResult. Nothing that analyzeUnion produces is placed in the returned result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.MapReportResult;

public class _StationGroupComparisonReport extends Report {

	public _StationGroupComparisonReport() {
	}

	@Override
	public ReportInfo getInfo() {
		ReportInfo result =
			new ReportInfo(
				"comparegroups",
				/*version*/ "1",
				null,
				/*grouplevel*/false,
				/*monthly*/true,
				false,
				/*canresume*/false,
				/*simplesort*/false,
				/*report*/true,
				/*comments*/false,
				/*outputerrors*/false,
				/*canfilter*/false,
				/*advancedFilters*/false,
				/*turningfriendly*/false,
				/*metricfield*/true,
				/*downloadable*/true,
				1754,1755);
		return result;
	}	

	
	
	@Override
	protected ReportResult doReport(ReportRequest request) throws Exception {
		getService().getPs().getPsSite().analyzeUnion(
				request.assertString("groupleft"),
				request.assertString("groupright"));
		// The map is created here with no entries added.
		return new MapReportResult();
	}	
	
}
