/*
 * Returns a group-year class factor result from the annual statistics computer for the pattp
 * station category and the requested year, filtered by the program's default volume time filter.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _ClassFactorGroupReport extends Report {

	public ReportInfo getInfo() {
		ReportInfo info = new ReportInfo("classfactor", 
				"1.0", 
				null,
				false,
				true,
				false,
				false,
				false,
				true,
				false,
				true,
				false,
				false,
				false,
				false,
				true,
				2286, 
				1091);		
		return info;
	}
	@Override
	protected ReportResult doReport(ReportRequest req) 
		throws Exception {
		
		// The time filter comes from the program's default report settings, not from the request.
		String tfName = this.getService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_VOL();
		
		TimeFilterGroup tfg_vol = this.getService().getPs().getPsTimeFilters().getGroup(
				tfName);
		
		AnnualStationStatisticsComputer computer = super.getService().getAnnualStationStatisticsComputer();
		return computer.getPHVDHVGroupYearResults(
				StationGroupCategory.pattp,
				req.getYear(), 
				tfg_vol, 
				super.getMeter());
	}
}
