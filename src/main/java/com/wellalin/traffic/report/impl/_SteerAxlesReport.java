/*
 * Builds a steer-axle time series for one location. The request form reads the parameters. The
 * public overload clamps the time window, asks the quality store for averages binned by
 * daybinwidth, and wraps them in a result with a chart header.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TargetSteerAxleVehicle;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsQuality;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.SteerAxlesReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.math.TimeSeries;

public class _SteerAxlesReport extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo(
			"steeraxlereport",
			"3.1",
			false,
			true,
			false,
			false,
			false,
			true,
			false,
			true,
			102,
			103);
		return result;
	}
	
	@Override
	public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception  {
		String targetVehicleID = request.getParameter("targetvehicle",TargetSteerAxleVehicle.FiveAxleSemi.name());
		TargetSteerAxleVehicle veh = TargetSteerAxleVehicle.fromVehId(targetVehicleID);
		
		// daybinwidth must be present (assertInt), while the flags default to keeping zero weights
		// and excluding tagged vehicles.
		return doReportSingle(request.getSite().getClientID(),locid, request.getFromTime(), request.getToTime(), request.assertInt("daybinwidth"),
				veh,
				request.getParameter("targetvalue",0),
                request.getParameter("excludezeroweights",false),
                request.getParameter("excludetags",true));
	}

	public SteerAxlesReportResult doReportSingle(String siteId,int locid, long fromTime, long toTime, int daybinwidth,TargetSteerAxleVehicle targetvehicle,int targetvalue, boolean excludeZeroWeight,boolean excludeTaggedVehicles) throws Exception {

		// A reversed range collapses to the single instant fromTime.
		if (toTime < fromTime) {
			toTime = fromTime;
		} else {
			// Longer ranges keep their end and move the start back: with a 31-day limit, a 40-day
			// request starts 31 days before toTime.
			long MAX_TIME = WimnetWebHelper.getWimnetService().getConfiguration().getMaxExportDays() * TimeUtils.MSEC_IN_DAY;
			if (toTime - fromTime > MAX_TIME) {
				fromTime = toTime - MAX_TIME;
			}
		}
		
		PsQuality ps = WimnetWebHelper.getWimnetService().getPs().getPsQuality();
		// Passes the negation of excludeZeroWeight, so the default false sends true.
		TimeSeries ts = ps.getAverageSteers(locid, fromTime, toTime, daybinwidth,targetvehicle,targetvalue,!excludeZeroWeight,excludeTaggedVehicles);
		SteerAxlesReportResult result = new SteerAxlesReportResult(ts);
		// The title is the translated label of this report's name, and the axis label is fixed
		// text.
		result.setHeader(LanguageLabel.getMessage(this.getInfo().getName(), null), "Average weight (kg)", 1000.0, 100.0, 8000.0, siteId, locid);		
		return result;
	}
}
