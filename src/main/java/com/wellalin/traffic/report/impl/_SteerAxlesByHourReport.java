/*
 * Produces steer-axle averages for one location over the request's time range, with vehicle
 * tallies added when asked for. doReportSingle parses the target vehicle and target value.
 * getFilter then feeds both data sources into one _VSTRFilter and returns its result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TargetSteerAxleVehicle;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _SteerAxlesByHourReport extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo(
			"steeraxlehour",
			"2",
			false,
			true,
			false,
			false,
			true,
			true,
			false,
			true,
			994,
			995);
		return result;
	}

	@Override
    public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		// Without a targetvehicle parameter, the five-axle semi is the target; targetvalue
		// defaults to 0.
		TargetSteerAxleVehicle veh = TargetSteerAxleVehicle.fromVehId(request.getParameter("targetvehicle",TargetSteerAxleVehicle.FiveAxleSemi.name()));
    	return getFilter(locid, request.getFromTime(), request.getToTime(), request.getParameter("_property"),veh,request.getParameter("targetvalue",0)).getResult();
    }
	
	private _VSTRFilter getFilter(int locid, long fromTime, long toTime, String compareWithTallyProperty,TargetSteerAxleVehicle targetVehicle,int targetValue) throws Exception {
		_VSTRFilter result = new _VSTRFilter(fromTime, toTime, compareWithTallyProperty);
		super.getService().getPs().getPsQuality().getAverageSteers(locid, fromTime, toTime, targetVehicle, targetValue, result);
		// Tallies are fetched only when a _property is named, and they go into the same filter
		// that already holds the steer averages.
		if (compareWithTallyProperty != null) {
			PsVehicleTallies.PsExportTallies export = this.getService().getPs().getPsVehicleTallies().getProducer(locid, null);		
			export.getTallies(fromTime, toTime, true, compareWithTallyProperty, true, result);
		}
		return result;
	}
}
