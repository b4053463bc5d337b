/*
 * Accumulates vehicle-weighted speed totals and vehicle counts per month and hour, kept separately
 * for weekend days and weekdays, as tallies pass through doFilter; getResult then divides the two
 * into average speeds.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.AASpeedReportResult;

class _AASpeedReportResultFilter extends VehicleFilter {

	/**
	 * Arrays are indexed [month][hour], so getMonth must return 0–11 and getHour 0–23.
	 */
	private double[][] totalHourlyWeekdaySpeeds = new double[12][24];
	private double[][] totalHourlyWeekendSpeeds = new double[12][24];
	private double[][] totalHourlyWeekdayVehicles = new double[12][24];
	private double[][] totalHourlyWeekendVehicles = new double[12][24];
	
	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception {
		//1 = Sunday, 7 = Saturday
		if (tally.getDayOfWeek() == 1 
				|| tally.getDayOfWeek() == 7) {
			// Speed is weighted by vehicle count: 100 vehicles at 60 and 50 at 90 add 10500 over
			// 150 vehicles, averaging 70.
			totalHourlyWeekendSpeeds[tally.getMonth()][tally.getHour()] += tally.getAvgSpeed() * tally.getVehCount();
			totalHourlyWeekendVehicles[tally.getMonth()][tally.getHour()] += tally.getVehCount();
		} else {
			totalHourlyWeekdaySpeeds[tally.getMonth()][tally.getHour()] += tally.getAvgSpeed() * tally.getVehCount();
			totalHourlyWeekdayVehicles[tally.getMonth()][tally.getHour()] += tally.getVehCount();
		}
		return true;
	}

	public AASpeedReportResult getResult() {
		AASpeedReportResult result = new AASpeedReportResult();
		for (int m=0; m < 12; m++) {
			for (int h=0; h < 24; h++) {
				// Cells with no vehicles are skipped, which avoids dividing by zero and leaves the
				// result's existing value there.
				if (totalHourlyWeekdayVehicles[m][h] > 0) {
					result.averageHourlyWeekdaySpeeds[m][h] = totalHourlyWeekdaySpeeds[m][h] / totalHourlyWeekdayVehicles[m][h];
				}
				if (totalHourlyWeekendVehicles[m][h] > 0) {
					result.averageHourlyWeekendSpeeds[m][h] = totalHourlyWeekendSpeeds[m][h] / totalHourlyWeekendVehicles[m][h];
				}
			}
		}
		return result;
	}
}
