/*
 * Produces a daily performance diagnostic for a single location. The location's tallies are run
 * through a DailyPerformanceReportFilter. If a targetvehicle parameter is present, a steer-axle
 * report is run for the same client, location and period, and attached to the filter's result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TargetSteerAxleVehicle;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.DailyPerformanceReportFilter;
import com.wellalin.traffic.report.util.SteerAxlesReportResult;

public class _DailyPerformanceReport extends Report {

  public ReportInfo getInfo() {
    final ReportInfo result =
      new ReportInfo("qaculwaydiag", "2",
                     false,
                     true,
                     false,
                     false,
                     true,
                     true,
                     true,
                     true,
                     98, 99);
		return result;
	}
  
  protected ReportResult doReportSingle(
    final ReportRequest request,
    final int locid
  ) throws Exception {
    
    final DailyPerformanceReportFilter vc =
      new DailyPerformanceReportFilter(locid);
    
		super.getTalliesFromLocation(request, locid, vc,
                                 true,
                                 false
    );
    
		// Without targetvehicle, only the tally-based performance result is returned.
		String targetvehicle = request.getParameter("targetvehicle", null);
		if (targetvehicle != null) {
			_SteerAxlesReport steers = new _SteerAxlesReport();
			
      // The parameter text is turned into a TargetSteerAxleVehicle through valueOf and must match
      // a known name.
      TargetSteerAxleVehicle veh = TargetSteerAxleVehicle.valueOf(targetvehicle);
      
			// The steer-axle run leaves out zero-weight and tagged vehicles.
			boolean excludeZeroWeight = true;
      boolean excludeTaggedVehicles = true;
			ReportResult res = steers.doReportSingle(request.getSite().getClientID(), locid, request.getFromTime(), request.getToTime(), 1, veh, 0, excludeZeroWeight, excludeTaggedVehicles);
			
      // Only a SteerAxlesReportResult is attached. Any other result is dropped, and the
      // performance result is returned either way.
      if (res instanceof SteerAxlesReportResult) {
				vc.result.setSteers((SteerAxlesReportResult)res);
      }
    }
		return vc.result;
	}
  
}
