/*
 * Offers the mass-by-speed report under its own name and label ids, inheriting all request
 * handling and result building from _MassSpeedReport.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;

public class _MassSpeedSplitReport extends _MassSpeedReport {

    @Override
    public ReportInfo getInfo() {
        ReportInfo result = new ReportInfo("massbyspeedsplit", "1", null, false, false, true, false, false, true, true, true, true, true, true, true, true, 1024, 1025);
        return result;
    }
}
