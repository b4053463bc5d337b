/*
 * Builds the gross-mass-by-pattern-by-year report for one location or for several locations
 * combined. Both paths read the same request parameters and build a
 * _GVMByPatternByYearReportBridge. They then let the base class pass vehicles through it and
 * return the bridge's result. The two paths differ only in the id given to the result and in which
 * base-class reader supplies the vehicles.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _GVMByPatternByYearReport extends Report {

	/**
	 * Default lower mass bound, turned into a string so it can serve as the fallback for the
	 * gvmmin parameter before being parsed back to a double.
	 */
	private double Default_Min = 4.5;

	
	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("gvmpatternyear", "2", false, true,
				false, false, true, true, false, false,1029,1030);
		return result;
	}

	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid)
			throws Exception {

		// A gvmmin value that is not a number makes parseDouble throw, which fails the report.
		double gvm_min = Double.parseDouble(request.getParameter("gvmmin",Double.toString(Default_Min)));
		int startYear = TimeUtils.getYear(request.getFromTime());
		// The end year is one past the year of the to-time, e.g. a to-time in 2015 gives 2016.
		int toYear = TimeUtils.getYear(request.getToTime())+1;
		int massbins = request.getParameter("massbins",99);
		// The bin width is read as an int and widened when passed to the bridge's double bin-width
		// argument.
		int binwidth = request.getParameter("binwidth",1);
		VehicleClassifier vc = request.getVehicleClassifier();
		
		_GVMByPatternByYearReportBridge result = new _GVMByPatternByYearReportBridge(Integer.toString(locid),gvm_min,
																				startYear,toYear,binwidth,massbins,vc);
		// The bridge is handed over as the filter for this location's vehicles, so its result is
		// complete only once this call returns.
		super.getVehiclesFromLocation(request, locid, result, -1,true);
		return result.getResult();
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids)
			throws Exception {
		double gvm_min = Double.parseDouble(request.getParameter("gvmmin",Double.toString(Default_Min)));
		int startYear = TimeUtils.getYear(request.getFromTime());
		int toYear = TimeUtils.getYear(request.getToTime())+1;
		int massbins = request.getParameter("massbins",99);
		int binwidth = request.getParameter("binwidth",1);
		VehicleClassifier vc = request.getVehicleClassifier();
		
		// Combined output is labelled with the request's stream id rather than a single location
		// id.
		_GVMByPatternByYearReportBridge result = new _GVMByPatternByYearReportBridge(request.getStreamId(),gvm_min,
																				startYear,toYear,binwidth,massbins,vc);
		super.getVehiclesFromLocations(request, locids, result, -1,true);
		return result.getResult();
	}
}
