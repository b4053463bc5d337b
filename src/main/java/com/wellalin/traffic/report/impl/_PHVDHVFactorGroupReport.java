/*
 * Returns PHV and DHV factor results for the pattp station group category in the requested year,
 * computed by the service's AnnualStationStatisticsComputer. It overrides doReport directly
 * instead of the per-location methods, so request locations are not read here. Volume figures use
 * the time filter group named by the default report data's volume time filter.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _PHVDHVFactorGroupReport extends Report {

    @Override
    public ReportInfo getInfo() {
        ReportInfo result = new ReportInfo("phvdhvfactor", "1.0", null, false, true, false, false, false, true, false, true, false, false, false, false, true, 2286, 1091);
        return result;
    }

    @Override
    protected ReportResult doReport(ReportRequest request) throws Exception {
        String tfName = this.getService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_VOL();
        // The group is looked up by the configured name, so changing that option changes which
        // time filters the volume figures use.
        TimeFilterGroup tfg_vol = getService().getPs().getPsTimeFilters().getGroup(tfName); // TimeFilters for volume calculation

        AnnualStationStatisticsComputer computer = super.getService().getAnnualStationStatisticsComputer();
        // The meter from the base report is passed through to the computer along with the year.
        ReportResult result = computer.getPHVDHVGroupYearResults(StationGroupCategory.pattp, request.getYear(), tfg_vol, super.getMeter());
        return result;
    }
}
