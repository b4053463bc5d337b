/*
 * Builds an hourly speed statistics result for one calendar month at a site: the month containing
 * the request's start time. Both report entry points ignore the location ids and delegate to
 * getResult. getResult derives the month's millisecond range and checks that the site has two
 * destination directions. It then feeds the vehicles of every monitored position in each direction
 * into one shared SpeedHourlyPerMonthReportResult. Each direction's positions are bracketed by
 * filterMode_init and filterMode_reCalculateFromHistograms, so those calls must stay in that order
 * around each loop.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.SpeedHourlyPerMonthReportResult;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class _SpeedHourlyStatsInMonth extends Report {
	
	public _SpeedHourlyStatsInMonth() {
	}


	@Override
	public ReportInfo getInfo() {
		ReportInfo result =
			new ReportInfo(
				"speedhourlyformonth",
				/*version*/ "1",
				null,
				/*grouplevel*/false,
				/*monthly*/false,
				true,
				/*canresume*/false,
				/*simplesort*/true,
				/*report*/true,
				/*comments*/false,
				/*outputerrors*/true,
				/*canfilter*/false,
				/*advancedFilters*/false,
				/*turningfriendly*/true,
				/*metricfield*/false,
				/*downloadable*/true,
				1,
						1);
		return result;
	}	

	
	@Override
	public ReportResult doReportSingle(ReportRequest request, int streamid) throws Exception {
		return doReportCombined(request, null);
	}
	
	
	@Override
	public ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		GregorianCalendar gc = TimeUtils.newCalendar(request.getFromTime());
		// Calendar.MONTH is zero-based, and getResult passes it straight back into
		// TimeUtils.newCalendar, so the two must agree on that convention; a start time on the
		// 17th of a month yields that month's range from the 1st.
		return getResult(request.getSite(), gc.get(Calendar.YEAR), gc.get(Calendar.MONTH));

	}

	public SpeedHourlyPerMonthReportResult getResult(TrafficMonitoringStation site, int year, int month) throws Exception {
		GregorianCalendar cal = TimeUtils.newCalendar(year, month, 1);
		long fromTime = cal.getTimeInMillis();
		// Calendar.add rolls the year over, so month 11 gives a toTime at month 0 of the next
		// year.
		cal.add(Calendar.MONTH, 1);
		long toTime = cal.getTimeInMillis();		
		
		LoggingPositionList monitoredPos = site.getMonitoredPositions();
		int[] dirs = monitoredPos.destinationDirections();
		// Both directions are indexed below as dirs[0] and dirs[1], so anything other than two
		// directions is reported through ThrowWimnetException with the expected count 2.
		if(dirs.length != 2) {
			ThrowWimnetException.siteHasUnexpectedDirections(site, 2);
		}
		
		SpeedHourlyPerMonthReportResult result = new SpeedHourlyPerMonthReportResult();
		LoggingPositionList locsForDir = monitoredPos.getDirection(dirs[0], true);
		// The flag is true for the first direction and false for the second, so one result object
		// can hold both directions.
		result.filterMode_init(true);				
		for(int i = 0; i < locsForDir.size(); i++) {
			// The meter is optional; when present it receives one progress action per lane
			// fetched.
			if(super.getMeter() != null) {
				super.getMeter().action("get vehicles", dirs[0] + " " + locsForDir.getPosition(i).getLane());
			}
			getVehiclesFromLocation(
					fromTime,
					toTime,
					locsForDir.getPosition(i).getId(),
					result, -1, -1, -1, -1, false);
		}
		// Recalculation runs only after every position of this direction has been added, and
		// before the mode is switched to the second direction.
		result.filterMode_reCalculateFromHistograms();

		//Direction 2
		locsForDir = monitoredPos.getDirection(dirs[1], true);
		result.filterMode_init(false);				
		for(int i = 0; i < locsForDir.size(); i++) {
			if(super.getMeter() != null) {
				super.getMeter().action("get vehicles", dirs[1] + " " + locsForDir.getPosition(i).getLane());
			}
			getVehiclesFromLocation(
					fromTime,
					toTime,
					locsForDir.getPosition(i).getId(),
					result, -1, -1, -1, -1, false);
		}
		result.filterMode_reCalculateFromHistograms();
		return result;
	}

}
