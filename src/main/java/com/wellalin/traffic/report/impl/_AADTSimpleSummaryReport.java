/*
 * Declares a report with ID "adtsimplesumm" and version "1". Its per-group step ignores the
 * request and the site group and returns a new, empty DoubleReportResult each time.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.DoubleReportResult;

public class _AADTSimpleSummaryReport extends Report{

    public _AADTSimpleSummaryReport(){
    }

    @Override
    public ReportInfo getInfo() {
        // The flags and the two trailing numbers are passed by position, so the ReportInfo
        // constructor's parameter order sets their meaning.
        ReportInfo result = new ReportInfo(
                "adtsimplesumm",    // ID
                "1",                // Version
                null,
                false,
                false,
                false,
                true,
                false,
                true,
                false,
                true,
                false,
                false,
                false,
                false,
                true,
                383,
                471);
        return result;
    }

    protected ReportResult doReportGroup(ReportRequest request, String sitegroup) throws Exception
    {
        return new DoubleReportResult();
    }

} // _AADTSimpleSummaryReport
