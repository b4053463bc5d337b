/*
 * Returns seasonal group-year statistics for the pattn station group category from the service's
 * annual statistics computer. The request's year serves as both the first and the last year, and
 * the remaining options come from boolean request parameters.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _FactorGroupReport extends Report {

    public _FactorGroupReport() {
    }

    @Override
    public ReportInfo getInfo() {
        ReportInfo result = new ReportInfo("factorgroup","1.1",
                null,
                false,true,false,false,false,true,
                false,false,false,false,false,false,true,1090,1091);
        return result;
    }

    @Override
    protected ReportResult doReport(ReportRequest request) throws Exception {
        AnnualStationStatisticsComputer computer = super.getService().getAnnualStationStatisticsComputer();
        // Defaults: "atrorall" true, "weightedaverage" true, "normalstatus" false; "aadtorsadt"
        // true selects "aadt" and false selects "sadt".
        return computer.getSeasonalGroupYearResults(StationGroupCategory.pattn, request.getYear(),
                request.getYear(), request.getParameter("atrorall",true),
                request.getParameter("weightedaverage",true),
                request.getParameter("normalstatus",false),
                (request.getParameter("aadtorsadt",true)?"aadt":"sadt"),
                super.getMeter());
    }
}
