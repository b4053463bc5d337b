/*
 * Builds an FHWA2002dgLoadSpectraResult for one or several locations, first from tallies and then
 * from vehicle records, and can also fill one straight from a decoder. Failures while reading
 * vehicles are swallowed, so a result built from tallies alone is still closed and returned.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.FHWA2002dgLoadSpectraResult;

public class _FHWA2002dgLoadSpectraReport extends Report {

	public _FHWA2002dgLoadSpectraReport() {
	}

	@Override
	public ReportInfo getInfo() {
		// Declares the report id "fhwaspectra", version 2.3; the trailing 66 and 67 are read by
		// the ReportInfo constructor.
		ReportInfo result = new ReportInfo("fhwaspectra","2.3",
			false,true,false,true,true,true,true,false,66,67);
		return result;
	}

	@Override
	public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		FHWA2002dgLoadSpectraResult result = new FHWA2002dgLoadSpectraResult();
		super.getTalliesFromLocation(request,locid,result,true,true);
		try {
			// Integer.MAX_VALUE is passed as the vehicle limit, and any exception from this read
			// is ignored.
			super.getVehiclesFromLocation(request,locid,result,Integer.MAX_VALUE,true);
		} catch(Exception ex) { }
		result.close();
		return result;
	}

    @Override
	public ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		FHWA2002dgLoadSpectraResult result = new FHWA2002dgLoadSpectraResult();
		super.getTalliesFromLocations(request,locids,result,true,true);
		try {
			super.getVehiclesFromLocations(request,locids,result,Integer.MAX_VALUE,true);
		} catch(Exception ex) { }
		result.close();
		return result;
	}

	/**
	 * Joins the result to the decoder before init and produce. Unlike the request paths, this
	 * method returns the result without closing it.
	 */
	public FHWA2002dgLoadSpectraResult reportFromProducer(TrafficFileDecoder vp,
		TrafficMonitoringStation spn) throws Exception {
		FHWA2002dgLoadSpectraResult result = new FHWA2002dgLoadSpectraResult();
		vp.join(result);
		vp.init(spn);
		vp.produce();
		return result;
	}
}
