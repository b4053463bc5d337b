/*
 * Counts how much tally data exists for a set of locations, as a histogram at one of four
 * granularities chosen by the "datatype" parameter. The "all" view counts days with data per year
 * and the "year" view counts them per month. Both use one prepared statement that counts distinct
 * tally days across the listed locations. The month view sums per-day values and the day view sums
 * per-hour values, running a stored query for each location on its own connection. A
 * single-location request is widened to all logging positions of the request's site.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.QueryStringResource;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.report.util.ReportPeriodType;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.math.Histogram;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class _DataAvailabilityReport extends Report
{
	/**
	 * Counts distinct tally_day values in a half-open time window across all listed locations, so
	 * a day with data at two locations counts once. getQuery appends the location ids and the
	 * closing bracket.
	 */
	private static final String POX_SQL = "SELECT count(DISTINCT tally_day) FROM tallies WHERE tally_day >= ? AND tally_day < ? AND loc_id IN (";

	@Override
	public ReportInfo getInfo()
	{
		ReportInfo result = new ReportInfo("availdata", 
				"2", false, true, false, 
				false, false, false, false, false, 
				78, 79);
		return result;
	}
	
	/**
	 * Runs the report over all logging positions of the request's site;
	 * the given location is not used.
	 */
	@Override
	public ReportResult doReportSingle(ReportRequest request, int locid)
			throws Exception {
	
		TrafficMonitoringStation station = null;
		
		// A failure to resolve the site is treated the same as having no site.
		try {
			station = request.getSite();
		} catch (Exception e) {
			// don't care
		}
	
		if (station != null) {
			int[] locs = station.getLoggingPositions().toArray();
			return this.doReportCombined(request, locs);
		} else {
			// The null return is only reached if reportRequiresSite returns instead of throwing.
			ThrowWimnetException.reportRequiresSite(this);
			return null;
		}
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids)
			throws Exception {
		ReportPeriodType dataType = ReportPeriodType.all;
		
		try {
			// A missing or unrecognised datatype makes valueOf throw, which leaves the default
			// "all" view in place.
			dataType = ReportPeriodType.valueOf(request.getParameter("datatype"));
		} catch (Exception e) {
			// do nothing
		}
		
		// An empty id list is replaced with every logging position of the site, because getQuery
		// needs at least one id.
		if (locids.length == 0) {
			// no locations given: use all logging positions of the site
			TrafficMonitoringStation station = request.getSite();
			locids = station.getLoggingPositions().toArray();
		}
		
		// An hour request is answered with the day view, which already breaks one day into 24
		// hourly bins.
		if (dataType == ReportPeriodType.hour) {
			dataType = ReportPeriodType.day;
		}
		
		
		HistogramReportResult result = null;
		
		switch (dataType) {
		case all:
			result = this.getAll(locids);
			break;
		case year:
			result = this.getYear(locids, request.assertInt("year"));
			break;
		case month:
			result = new HistogramReportResult(this.vehiclesInDaysForMonth(locids,
					request.assertInt("year"), 
					request.assertInt("month")));
			break;
		case day:
			result = new HistogramReportResult(this.dataInHoursForDay(locids, 
					request.assertInt("year"),
					request.assertInt("month"),
					request.assertInt("day")));
			break;
		// Any other period type leaves result null, and null is returned.
		default:
			break;
		}
		
		return result;
	}
	
	@Override
	public void setMeter(WimnetProgressMeter meter) {
		super.setMeter(meter);
	}

	public HistogramReportResult getAll(int locid) throws Exception {
		int[] locids = new int[] {locid};
		
		// The span comes from the configured maximum years of actual data, counted back from the
		// current year.
		return new HistogramReportResult(dataDaysInYear(locids, TimeUtils.currentYear(), this.getService().getConfiguration().getMaxYearsOfActualData()));
	}
	
	public HistogramReportResult getAll(int[] locids) throws Exception {
		return new HistogramReportResult(this.dataDaysInYear(locids, TimeUtils.currentYear(), this.getService().getConfiguration().getMaxYearsOfActualData()));
	}
	
	public HistogramReportResult getYear(int[] locids, int year) throws Exception {
		return new HistogramReportResult(dataInMonthsForYear(locids, year));
	}
	
	/**
	 * Produces one bin per year, from toYear minus howmanyYears through toYear. For example,
	 * howmanyYears = 3 gives four bins, with bin i - firstYear holding the day count for year i.
	 */
	private Histogram dataDaysInYear(int[] locids, int toYear, int howmanyYears) throws Exception {
		GregorianCalendar gc1 = TimeUtils.newCalendar(toYear, 0, 1);
		int thisYear = gc1.get(Calendar.YEAR);
		int firstYear = thisYear - howmanyYears;

		// The calendar keeps the month and day it was created with and only its year moves. Each
		// pass therefore covers one whole year from the previous boundary to the next.
		gc1.set(Calendar.YEAR, firstYear);
		// plus one for the current year
		Histogram result = new Histogram(firstYear, howmanyYears + 1, 1.0);
		
		PooledConnection conn = super.getTalliesDB();
		PreparedStatement stmt = null;

		try {
			// The location list is fixed in the SQL text, so one statement is prepared and reused
			// for every year, with only the two dates rebound.
			stmt = conn.prepareStatement(getQuery(locids));
			super.getMeter().setProgressTarget(howmanyYears);
			
			for (int i = firstYear; i < thisYear + 1; i++) {
				super.getMeter().progress(i - firstYear);
				Date fromTime = gc1.getTime();
				gc1.set(Calendar.YEAR, i + 1);
				Date toTime = gc1.getTime();
				
				int days = _dataDaysAvailable(locids, fromTime.getTime(), toTime.getTime(), stmt, conn);
				result.getCategory(i - firstYear).add(days);
			}
		
		} finally {
			DataSourceManager.release(conn, stmt, null);
		}
		
		return result;
	}
	
	/**
	 * Counts the days with data in each month of the year. The month boundaries
	 * come from TimeUtils.firstDaysOfMonthInYear: dates[0] is January 1st,
	 * dates[12] is January 1st of the next year.
	 */
	private Histogram dataInMonthsForYear(int[] locids, int year) throws Exception {
	
		Histogram result = new Histogram(0.0, 12, 1.0);
		Date[] dates = TimeUtils.firstDaysOfMonthInYear(year);
		
		PooledConnection conn = super.getTalliesDB();
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(getQuery(locids));
			super.getMeter().setProgressTarget(12L);
			
			for (int i = 0; i < 12; i++) {
				super.getMeter().progress(i);
				// dates[i + 1] is the exclusive end of month i, which is why the array needs 13
				// entries.
				int days = _dataDaysAvailable(locids, dates[i].getTime(), dates[i + 1].getTime(), stmt, conn);
				result.getCategory(i).add(days);
			}
			
		} finally {
			DataSourceManager.release(conn, stmt, null);
		}
		
		return result;
	}
	
	private Histogram vehiclesInDaysForMonth(int[] locids, int year, int month) throws  Exception {
		
		GregorianCalendar gc1 = TimeUtils.newCalendar(year, month, 1);
		GregorianCalendar gc2 = TimeUtils.newCalendar(gc1.getTimeInMillis());
		// gc2 is one month after gc1, so the query window covers exactly the requested month.
		gc2.add(Calendar.MONTH, 1);

		// One bin per day of the month, starting at day 1, sized by the month's actual length (28
		// to 31).
		Histogram result = new Histogram(1.0, gc1.getActualMaximum(Calendar.DAY_OF_MONTH), 1.0);

		for (int locid : locids) {
			GregorianCalendar res = TimeUtils.newCalendar();
			PooledConnection conn = super.getTalliesDB();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			try {
				stmt = conn.prepareStatement(QueryStringResource.getQuery(89));
				stmt.setInt(1, locid);
				conn.setDate(stmt, 2, gc1.getTimeInMillis());
				conn.setDate(stmt, 3, gc2.getTimeInMillis());
				rs = stmt.executeQuery();

				while (rs.next()) {
					res.setTime(rs.getDate(1));
					// Rows from every location add into the same day bin, so the histogram holds
					// the sum over all locations.
					result.add(res.get(Calendar.DAY_OF_MONTH), rs.getInt(2));
				}
				
			} finally {
				DataSourceManager.release(conn, stmt, rs);
			}

		}
		
		return result;
	}
	
	private Histogram dataInHoursForDay(int[] locids, int year, int month, int day) throws Exception {
		
		Histogram result = new Histogram(0.0, 24, 1.0); // 1 hour periods
		
		GregorianCalendar gc1 = TimeUtils.newCalendar(year, month, day);

		for (int locid : locids) {
			PooledConnection conn = super.getTalliesDB();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			try {
				stmt = conn.prepareStatement(QueryStringResource.getQuery(90));
				stmt.setInt(1, locid);
				conn.setDate(stmt, 2, gc1.getTimeInMillis());
				rs = stmt.executeQuery();
				
				while (rs.next()) {
					// The first column is used directly as the hour bin and the second is added to
					// it, summed over locations.
					result.getCategory(rs.getInt(1)).add(rs.getInt(2));
				}
			} finally {
				DataSourceManager.release(conn, stmt, rs);
			}

		}

		return result;
	}

	/**
	 * Binds the window [from, to) to the shared statement and returns the single count, or 0 if no
	 * row comes back. Only the result set is closed here; the statement and connection are
	 * released by the caller.
	 */
	private int _dataDaysAvailable(int[] locids, long from, long to, PreparedStatement stmt, PooledConnection pc) throws Exception {
		pc.setDate(stmt, 1, from);
		pc.setDate(stmt, 2, to);
		ResultSet rs = stmt.executeQuery();
	
		
		try {
			int res;
			if ((rs.next())) {
				res = rs.getInt(1);
			} else {
				res = 0;
			}

			return res;
			
		} finally {
			rs.close();
		}

	}
	

	 
	 
	private String getQuery(int[] locids) {
	
		StringBuilder sb = new StringBuilder();
		sb.append(POX_SQL);
		// Ids are appended as plain integers; for locids {3, 7} the query ends with "loc_id IN (3,
		// 7) ". An empty array makes locids[0] throw ArrayIndexOutOfBoundsException.
		sb.append(locids[0]);
		
		for (int idx = 1; idx < locids.length; idx++) {
			sb.append(", ");
			sb.append(locids[idx]);
		}
		sb.append(") ");

		return sb.toString();
	}

}
