/*
 * Sums vehicle occupancy time into a histogram. Rows are fixed time periods counted from midnight
 * of the start date, and columns are locations. Callers pick a column with setCurrentLaneIndex
 * before feeding that lane's vehicles. Tallies are rejected.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.HistogramListReportResult;

/**
 * @see {@link HistogramListReportResult} HistogramListReportResult for more detail.
 */
class OccupancyFilter extends VehicleFilter {
	private HistogramListReportResult result = null;

	private int currentLaneIndex = 0;
	private int periodsPerDay;

	private long startDate;
	private long timeIncMSecs;

	public OccupancyFilter(int[] locids, // each location stored in a column
			long startDate, int numberOfDays, // howmany rows
			int timeIncMinutes) { // time increment, which then yields howmany periods per day

		// Integer division: 15 minutes gives 96 periods, and 7 minutes gives 205, dropping the
		// remainder.
		periodsPerDay = (24 * 60) / timeIncMinutes;

		this.startDate = startDate;
		// Rows are counted from midnight of the start day, not from the exact start time.
		this.startDate = TimeUtils.resetMidnight(TimeUtils.newCalendar(startDate));

		this.timeIncMSecs = timeIncMinutes * 60 * 1000;

		result = new HistogramListReportResult(periodsPerDay * numberOfDays, locids.length, 0.0, this.timeIncMSecs);
	}

	private int getRow(long time) {
		// Example with 15-minute periods: a vehicle at 00:47 is 2,820,000 ms after midnight, and
		// 2,820,000 / 900,000 gives row 3.
		int result = (int) ((time - this.startDate) / this.timeIncMSecs);
		return result;
	}

	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception {

		int bin = getRow(vehicle.getTime());
		long occupancy = vehicle.occupancyMSecs();

		// The occupancy goes into the column set by the last setCurrentLaneIndex call.
		this.result.getCol(this.currentLaneIndex).getCategory(bin).add(occupancy);

		return true;
	}

	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception {
		return false;
	}

	public void setCurrentLaneIndex(int value) {
		this.currentLaneIndex = value;
	}

	public void normalize() {
		// not needed here
	}

	public HistogramListReportResult getResult() {
		return result;
	}
}
