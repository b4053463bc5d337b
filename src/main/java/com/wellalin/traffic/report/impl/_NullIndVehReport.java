/*
 * Registers a report named indveh whose single and combined runs both return an empty
 * SimpleReportResult, without reading the request, the locations or any vehicles.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.SimpleReportResult;

public class _NullIndVehReport extends Report {


    @Override
    public ReportInfo getInfo() {
        // The version and parameter list are both null here, and only the third of the boolean
        // flags is true.
        ReportInfo result = new ReportInfo("indveh", null, null, false, false, true, false, false, false, false, false, false, false, false, false, false, 456, 456);

        return result;
    }

    @Override
    protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
        return new SimpleReportResult();
    }

    @Override
    protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
         return new SimpleReportResult();
    }
   
}
