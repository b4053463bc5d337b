/*
 * Builds the standard WIM report for one calendar year, split into an annual total and twelve
 * monthly results. Vehicle records go into one month-keyed filter holder whose slots each hold a
 * full standard structure. Tally records go into a second holder whose slots keep the tally
 * counters its constructor creates. Each slot pair, annual and then month by month, is merged into
 * a standard result and wrapped, and the thirteen results are returned together.
 */
package com.wellalin.traffic.report.impl;

import com.caldelin.wim.culway.report.StandardCulwayReport;
import com.caldelin.wim.culway.report.StandardCulwayReportResult;
import com.caldelin.wim.culway.report.StandardGroupClassReport;
import com.caldelin.wim.culway.report.TallyReportCounter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.AustralianStandardWIMReportMonthlyResult;
import com.wellalin.traffic.report.util.AustralianStandardWIMReportResult;

import java.util.GregorianCalendar;
import java.util.Properties;

public class _AustralianStandardWIMReportByMonth extends Report {
	public static final String ID = "auswimreportbymonth";


	public ReportInfo getInfo(){
		ReportInfo result = new ReportInfo(ID, 
				"1.2", 
				ReportInfo.ReportParam.createArray("_locid", "tonneskn"),
				false,
				false,
				true,
				false,
				false,
				true,
				true,
				true,
				true,
				true,
				false,
				false,
				true,
				100,
				101
		);
		return result;
	}
	
	
	@Override
	protected ReportResult doReportSingle(ReportRequest req, int site) throws Exception {
		// Only the year of the request's start time is used. The report covers that whole calendar
		// year whatever the request's end time is.
		int year = TimeUtils.getYear(req.getFromTime());
		
		AustralianStandardWIMReportMonthlyResult res = doReport(year, req.getSite(), site, 
				StandardCulwayReport.getMassUnits(req),
				req.getArgs(), 
				getMeter());
				
		return res;
	}

	public AustralianStandardWIMReportMonthlyResult doReport(int fromYear, 
			TrafficMonitoringStation station, 
			int locid, 
			StandardGroupClassReport.MASS_UNITS units,
			Properties p, 
			WimnetProgressMeter pm) throws Exception {
		// The meter is set first so the record fetches below report progress through it.
		super.setMeter(pm);
		String tareWeightCalculatorClassName = super.getService().getConfiguration().getProgramOptions().getTareCalculatorClass();
		// The constructor fills every slot with tally counters. The loop below replaces each of
		// the thirteen vehicle slots with its own structure so each month accumulates
		// independently.
		VehicleFilterMonth vehicles = new VehicleFilterMonth();

		VehicleFilter vf = StandardCulwayReport.createStructure(tareWeightCalculatorClassName, station, units, p);
		vehicles.setAnnual( vf );
		
		for(int month = 0; month < 12; month++) {
			vf = StandardCulwayReport.createStructure(tareWeightCalculatorClassName, station, units, p);
			vehicles.setMonth(month, vf);
		}

		// Init runs only after all thirteen slots are set.
		vehicles.init(station, p);
		
		GregorianCalendar fromDate;
		GregorianCalendar toDate;
		
		// Months are zero-based, so (fromYear, 0, 1) is January 1. The range therefore runs from
		// January 1 of fromYear to January 1 of fromYear + 1.
		fromDate = TimeUtils.newCalendar(fromYear, 0, 1);
		toDate = TimeUtils.newCalendar(fromYear + 1, 0, 1);
		
		int vClass = -1;
		super.getVehiclesFromLocation(fromDate.getTimeInMillis(), toDate.getTimeInMillis(), locid, vehicles, -1, -1, vClass, -1, true);

		// This holder keeps the TallyReportCounter slots from its constructor, which the casts
		// below rely on.
		VehicleFilterMonth trcm = new VehicleFilterMonth();
		trcm.init(station, p);
		super.getTalliesFromLocation(fromDate.getTimeInMillis(), toDate.getTimeInMillis(), locid, trcm, true, false);

		StandardCulwayReportResult sccr = new StandardCulwayReportResult();
		sccr.init(vehicles.getAnnual(), (TallyReportCounter) trcm.getAnnual(), station);
		
		AustralianStandardWIMReportResult result_for_year = new AustralianStandardWIMReportResult(sccr);
		

		AustralianStandardWIMReportResult[] monthly_result = new AustralianStandardWIMReportResult[12];
		
		// Month i of the vehicle holder is paired with month i of the tally holder.
		for(int month = 0; month < 12; month++) {
			sccr = new StandardCulwayReportResult();
			sccr.init(vehicles.getMonth(month), (TallyReportCounter) trcm.getMonth(month), station);
			
			monthly_result[month] = new AustralianStandardWIMReportResult(sccr);
		}
		
		return new AustralianStandardWIMReportMonthlyResult(result_for_year, monthly_result);
	}
	
	/**
	 * Fills the annual slot and all twelve monthly slots with fresh TallyReportCounter instances.
	 * This lets a holder used only for tallies be cast back to TallyReportCounter.
	 */
	static class VehicleFilterMonth extends VehicleReportFilterMonth {
		public VehicleFilterMonth() {
			TallyReportCounter trc = new TallyReportCounter();
			this.setAnnual(trc);
			for(int month = 0; month < 12; month++) {
				trc = new TallyReportCounter();
				this.setMonth(month, trc);		
			}
		}
	}
	

}
