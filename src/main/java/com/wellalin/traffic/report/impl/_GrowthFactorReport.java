/*
 * Computes growth factors from blanket counts using _BlanketCountReport. The request chooses
 * between comparing adjoining counts up to a year and comparing historical growth over a range of
 * years. Only the adjoining-counts path can log, through an inner filter that the base class feeds
 * with rows of values and that writes them as comma-separated lines.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.BlanketCountReportResult;

import java.io.File;
import java.io.PrintWriter;

public class _GrowthFactorReport extends _BlanketCountReport {


	private String LAST_COUNT = "lastcount";

	

	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("growthfactor","1",true,false,false,false,true,false,false,false,519,1155);
		return result;
	}
	
	
	

	

	/**
	 * The log lives in the template directory's growthfactorreport folder with one file per year,
	 * e.g. 2014.log for year 2014.
	 */
	public static File getLogFile(User u, int year) {
		
		return  new File(new File(WimnetWebHelper.getWimnetService().getConfiguration().getTemplateDir(),"growthfactorreport"),Integer.toString(year)+".log");
		
	}

	@Override
	protected ReportResult doReport(ReportRequest request) throws Exception {
		int yearTo = request.assertInt("year");
		// The range start defaults to twenty years back, e.g. year 2014 gives 1994.
		int yearFrom = yearTo - request.getParameter("years",20);
		String statistic = request.getParameter("property","aadt");
		// Any method other than lastcount, in any letter case, selects the historical growth path.
		boolean adjacentCountsOrYearRange =(request.getParameter("method",LAST_COUNT)).equalsIgnoreCase(LAST_COUNT);
		boolean actualOrAll = (request.getParameter("actualorall",true));
		double maxGrowthAllowed = request.getParameter("maxgrowth",0.0);
		
		StationGroupCategory cat = StationGroupCategory.valueOf(request.getParameter("groupcat", StationGroupCategory.regn.getId()));
		// No station group name is read, so null is always passed on.
		String stationGroupName = null ;
			
		boolean shouldLog = request.getParameter("log",false);
		File logFile =  getLogFile(request.getUser(),yearTo);
		// With logging on, the year's earlier log is deleted first; with it off, a null file
		// disables logging.
		if (shouldLog ) {
			logFile.delete();
		} else logFile = null;
		
		BlanketCountReportResult	result = doReport(cat, yearFrom, yearTo, stationGroupName, statistic, adjacentCountsOrYearRange, actualOrAll, maxGrowthAllowed, logFile,request.getUser(),getMeter());
		return result;
	}

	
	public BlanketCountReportResult doReport(StationGroupCategory sgCat,int yearFrom, int yearTo,String stationGroupName,String statistic,boolean adjacentCountsOrYearRange,boolean actualOrAll, double maxGrowthAllowed,File logToFile,User user, WimnetProgressMeter meter) throws Exception {
	
		BlanketCountReportResult result = null;
		// Only this path uses the log file; the historical path ignores it.
		if (adjacentCountsOrYearRange)  {
			GrowthFactorReportLog log = null;
			if (logToFile != null) {
				log = new GrowthFactorReportLog(logToFile);
			}
			// The finally block closes the log even when the report throws.
			try {
			result = super.reportAdjoiningCounts(yearTo,statistic,sgCat,stationGroupName,actualOrAll,maxGrowthAllowed, log,user,meter) ;
			} finally {
				if (log != null) log.close();
			}
		} else {
			result =  super.reportHistoricalGrowths(yearFrom,yearTo,statistic,actualOrAll,maxGrowthAllowed,sgCat,user,meter);
		}
		return result;
		
	}
	
	private class GrowthFactorReportLog extends VehicleFilter {
		private PrintWriter out;

		/**
		 * Writes and flushes the CSV header at once, so the file has its column names even if no
		 * rows follow.
		 */
		public GrowthFactorReportLog(File logFile) throws Exception {
			out = new PrintWriter(logFile);
			out.println("stationid,roadfc,currentvalue,previousvalue,currentyear,previousyear,growth,region");
			out.flush();
		}

		               
		@Override
		public boolean doFilterOther(Object something) throws Exception {
			// Each row must arrive as an Object array; any other object makes the cast throw.
			Object[] values = (Object[]) something;
			logThis(values);
			return true;
		}

		/**
		 * Strings are wrapped in double quotes and other values are printed as they are, each
		 * followed by a comma, so {"A1",3,1.2} becomes "A1",3,1.2, with a trailing comma; each
		 * line is flushed at once.
		 */
		private void logThis(Object[] values) {
			for(Object s:values) {
				if (s instanceof String) {
					out.print('"');
					out.print(s);
					out.print('"');				
				} else out.print(s);
				out.print(',');
			}
			out.println();
			out.flush();
		}

		@Override
		public void doClose() {
			try{
				out.close();
			} catch (Exception e) {}
		}
	}

}
