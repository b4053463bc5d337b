/*
 * Builds a standard WIM report for one or more locations by running vehicle records through a
 * filter structure and tally records through a separate counter. It then merges the two into one
 * standard result and wraps it in the Australian result type.
 */
package com.wellalin.traffic.report.impl;

import com.caldelin.wim.culway.report.StandardCulwayReport;
import com.caldelin.wim.culway.report.StandardCulwayReportResult;
import com.caldelin.wim.culway.report.TallyReportCounter;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.AustralianStandardWIMReportResult;

public class _AustralianStandardWIMReport extends Report {
	public static final String ID = "auswimreport";
	public static String VERSION = "2.3";
	
	public ReportInfo getInfo(){
		ReportInfo result = new ReportInfo(ID, 
				VERSION, 
				ReportInfo.ReportParam.createArray("_locid", "tonneskn"),
				true,
				false,
				true,
				false,
				true,
				true,
				true,
				true,
				true,
				true,
				false,
				true,
				true,
				100,
				101
				);
		return result;
	}

	@Override
	protected ReportResult doReportSingle(ReportRequest req, int locid) throws Exception {
		// Wrapping the single id in a one-element array sends single and combined requests down
		// the same path.
		return doReportCombined(req, new int[] { locid });
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest req, int[] locids) throws Exception {
		// The tare calculator class comes from the program options rather than the request. The
		// mass units and extra arguments are read from the request.
		VehicleFilter vf = StandardCulwayReport.createStructure(
				super.getService().getConfiguration().getProgramOptions().getTareCalculatorClass(),
				req.getSite(),
				StandardCulwayReport.getMassUnits(req),
				req.getArgs());
		getVehiclesFromLocations(req, locids, vf, Integer.MAX_VALUE, true);

		TallyReportCounter trc = new TallyReportCounter();
		// Tallies are collected in a second pass into their own counter, separate from the vehicle
		// records gathered above.
		getTalliesFromLocations(req, locids, trc, true, true);

		StandardCulwayReportResult result = new StandardCulwayReportResult();
		// Both passes must finish before this init, because it reads the filled vehicle structure
		// and tally counter together.
		result.init(vf, trc, req.getSite());
		return new AustralianStandardWIMReportResult(result);
	}
}
