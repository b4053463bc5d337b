/*
 * Counts duplicate vehicles at one or more locations by streaming the request's vehicles through a
 * DuplicateFinder and returning its duplicate count. convertCSVToPAU uses the same finder in a
 * chain from a delimited-file parser to a PAU raw data writer, so the output file holds the input
 * vehicles with duplicates removed.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.filters.DuplicateFinder;
import com.wellalin.traffic.filters.PAURawDataWriter;
import com.wellalin.traffic.filters.VehicleDelimitedParser;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.DoubleReportResult;

public class _DuplicateDataAtLocationReport extends Report {

	public ReportInfo getInfo() {
		ReportInfo result=new ReportInfo("duplicatedataveh", "1", 
				false, true, false, false, true, true, true, false,779,774);
		return result;
	}

	/**
	 * Wraps the single location in a one-element array so both entry points share one code path.
	 */
	protected ReportResult doReportSingle(ReportRequest request, int locid)
			throws Exception {		
		int[] locids=new int[1];
		locids[0]=locid;
		return doReportCombined(request, locids);
	}

	protected ReportResult doReportCombined(ReportRequest request, int locid[])
		throws Exception{
		DoubleReportResult result = new DoubleReportResult();
		DuplicateFinder duplicateFinder = new DuplicateFinder();
		duplicateFinder.setAlgorithm(false);
			super.getVehiclesFromLocations(request, locid, duplicateFinder, -1, false);
			result.setDouble(duplicateFinder.duplicateVehicles);
		// The count is read before the finder is closed.
		duplicateFinder.close();
		return result;
	}
	public void convertCSVToPAU(String inFile, String outFile) throws Exception{
		PAURawDataWriter pau_export = new PAURawDataWriter();
		pau_export.setAddress(outFile);
		pau_export.setOptions(false, false, "Delete duplicate vehicles");
			// The writer is initialised with its address and options before it joins the chain
			// that will feed it.
			pau_export.doInit();
		DuplicateFinder duplicateFinder = new DuplicateFinder();
		duplicateFinder.setAlgorithm(false);
		VehicleDelimitedParser vdp = new VehicleDelimitedParser();
		vdp.setAddress(inFile);
		// Each join returns the filter just added, so the chain runs parser, then duplicate
		// finder, then writer.
		vdp.join(duplicateFinder).join(pau_export);
		try {
			vdp.produce();
		} finally {
			// Closing in finally releases the parser even when produce throws.
			vdp.close();			
		}
	}

}
