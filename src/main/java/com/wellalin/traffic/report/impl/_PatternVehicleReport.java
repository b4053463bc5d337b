/*
 * Groups vehicles by their axle group pattern. The request's vehicle classifier, a minimum group
 * count and a minimum gross mass go to a _PatternVehicleReportBridge, which streams vehicles from
 * the chosen locations and returns its map result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

/**
 * <p>Summarizes the vehicles by their axle group pattern.</p>
 * 
 * <p>Params: mingroups, gvmmin</p>
 */
public class _PatternVehicleReport extends Report {

    @Override
    public ReportInfo getInfo() {
        ReportInfo result = new ReportInfo("patternvehicle", "1", false, true, false, false, true, true, false, false, 1029, 1030);
        return result;
    }

    @Override
    protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
        // A single location is wrapped in a one-element array so it takes the combined path.
        int[] locids = new int[1];
        locids[0] = locid;
        return this.doReportCombined(request, locids);
    }

    @Override
    protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
        // Both limits default to 0, so with no parameters the group count excludes nothing and
        // only vehicles with gross mass below 0 fail the mass test.
        int minGroups = request.getParameter("mingroups",0);
        double gvm_min = request.getParameter("gvmmin", 0);
        VehicleClassifier vc = request.getVehicleClassifier();

        _PatternVehicleReportBridge result = new _PatternVehicleReportBridge(gvm_min, vc, minGroups);
        super.getVehiclesFromLocations(request, locids, result, -1, true);

        return result.getResult();
    }
}
