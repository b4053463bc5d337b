/*
 * Returns hourly factor results by station group for the requested year, computed by the service's
 * annual station statistics computer.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _HourlyFactorGroupReport extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("hourbydayfactor", "1.0", null,
				false, true, false, false, false, true, false, true,
				false, false, false, false, true,2290,2291);
		return result;
	}

	@Override
	protected ReportResult doReport(ReportRequest request) throws Exception {
		// The volume time filter named in the default report data selects which time-filter group
		// the factors are computed over.
		String tfName = getService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_VOL();

		
		TimeFilterGroup tfg_vol = getService().getPs().getPsTimeFilters().getGroup(tfName);
		
		AnnualStationStatisticsComputer computer = super.getService().getAnnualStationStatisticsComputer();
		// The station group category is always patth, whatever the request holds, and progress
		// goes to this report's meter.
		return computer.getHourlyGroupYearResults(StationGroupCategory.patth,request.getYear(),tfg_vol,super.getMeter());
	}

}
