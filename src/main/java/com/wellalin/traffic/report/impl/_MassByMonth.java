/*
 * Builds a mass-by-month report that always covers one year from the requested start time, binning
 * vehicle mass into a histogram whose bin count and width come from the request. A single location
 * is run as a one-element combined run, and vehicles from all locations feed one
 * MassByMonthReportResult.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.MassByMonthReportResult;

import java.util.GregorianCalendar;

public class _MassByMonth extends Report {

    @Override
    public ReportInfo getInfo() {
        ReportInfo result = new ReportInfo("massbymonth", "1", false, true, false, true, true, false, true, true, 2193, 2193);
        return result;
    }
    
   @Override
    protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
        // A single location is handled as a one-element combined run, so both paths share the same
        // year window and bins.
        return this.doReportCombined(request, new int[]{locid});
    }

    @Override
    protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
        // The requested end time is overwritten: the request itself is changed to end exactly one
        // calendar year after its start, whatever end the caller supplied.
        GregorianCalendar toTime = TimeUtils.newCalendar(request.getFromTime());
        toTime.add(GregorianCalendar.YEAR, 1);
        request.setToTime(toTime.getTimeInMillis());

        UnitFormatter uf = UnitFormatter.create(request.getUser());
        int bins = request.assertInt("bins");
        // binwidth is parsed as a mass in the requesting user's units, while bins is a plain
        // count.
        double binwidth = uf.parseMass(request.assertString("binwidth"));

        MassByMonthReportResult result = new MassByMonthReportResult(binwidth, bins);
        // The result is set up with the site before any vehicles are streamed into it.
        result.init(request.getSite());
        super.getVehiclesFromLocations(request, locids, result, -1, false);

        return result;
    }
    
}
