/*
 * Builds a class-mix report split by month. doReportCombined takes the year from the request's
 * start time and the month from the optional _monthfrom parameter. doReportYear turns this into a
 * millisecond range and accumulates each location's tallies, one location after another, into a
 * single ClassMixMonthResult.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.ClassMixMonthResult;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class _ClassMixMonthOfYearReport extends Report {

	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("classmixmonth", "1.2",
							null,
							false, false, true, false, true, 
							true, false, true, false,
							false, false, true,
							true,
							2138, 2139
		);
    
		// add parameters
		result.addParameters("_yearfrom", "_monthfrom");
    
		return result;
	}
  
	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception{
		int[] locids = new int[1];
		locids[0] = locid;
    
		return doReportCombined(request, locids);
	}
  
	public ReportResult doReportCombined(ReportRequest request, int[] locids)  throws Exception {
		GregorianCalendar gc = TimeUtils.newCalendar(request.getFromTime());
		int year = gc.get(Calendar.YEAR);
		int month = request.getParameter("_monthfrom", -1);
		int months = 1;
    
		// If no _monthfrom is given (the default is -1), the report covers the whole year from
		// month 0. If it is given, the report covers that month only. For example, _monthfrom 3
		// spans from the first of month 3 to the first of month 4.
		if (month < 0) {
			month = 0;
			months = 12;
		}
		return doReportYear(year, month, months, locids);
	}
  
	public ClassMixMonthResult doReportYear(
                                        int year, int month,
                                        int months,
                                        int[] locIDs
  )
    throws Exception
	{
		GregorianCalendar gc = TimeUtils.newCalendar(year, month, 1);
    
		long fromTime = gc.getTimeInMillis();
		// Calendar.add carries into the next year. For example, month 11 plus 1 month ends on the
		// first day of the following year.
		gc.add(Calendar.MONTH, months);
		long toTime = gc.getTimeInMillis();
    
		ClassMixMonthResult result = new ClassMixMonthResult();
    
		// All locations write into the same result object, and an empty array returns an empty
		// result.
		for (int locid : locIDs) {
			super.getTalliesFromLocation(fromTime, toTime, locid, result, true, true);
		}
		return result;
	}
  
}
