/*
 * AADT result whose figures are set directly through setters instead of being computed. Each
 * setter writes the normal-status value and the all-data value into the matching extents. setYear
 * fills the month and year hour counts from a real calendar.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AADTReportSimpleResult extends AADTReportResult {
	
	/**
	 * Index 0 holds the normal value and index 1 the all value; AADTT returns this array itself.
	 */
	private double [] aadtt = new double[2];
	
	public void setAADT(double normalV, double allV) {
		normal.volumes.allTraffic[0] = normalV; all.volumes.allTraffic[0] = allV;
	}
	
	public void setAAWT(double normalV, double allV) {
		normal.volumes.workday[0] = normalV; all.volumes.workday[0] = allV;
	}

	public void setAADTT(double normalV, double allV) {
		aadtt[0] = normalV; aadtt[1] = allV;
	}
	
	@Override
	public double[] AADTT() {
		return aadtt;
	}

	public void setADTM(int monthJanEq0, double normalV, double allV) {
		// The month index is shifted by one because slot 0 of allTraffic and workday holds the
		// annual figure.
		normal.volumes.allTraffic[monthJanEq0+1] = normalV; all.volumes.allTraffic[monthJanEq0+1] = allV;
	}

	public void setAWTM(int monthJanEq0, double normalV, double allV) {
		normal.volumes.workday[monthJanEq0+1] = normalV; all.volumes.workday[monthJanEq0+1] = allV;
	}

	public void setDailyVolume(int dayOfWeek, double normalV, double allV) {
		normal.volumes.dailyVolume[dayOfWeek] = normalV; all.volumes.dailyVolume[dayOfWeek] = allV;
	}

	public void setHourlyProfile(int hour, double normalV, double allV) {
		normal.volumes.hourlyVolumeAll[hour] = normalV; all.volumes.hourlyVolumeAll[hour] = allV;
	}

	public void setHourlyProfileWeekdays(int hour, double normalV, double allV) {
		normal.volumes.hourlyVolumeWeekdays[hour] = normalV; all.volumes.hourlyVolumeWeekdays[hour] = allV;
	}

	public void setActualHoursInYear(int normalV, int allV) {
		normal.volumes.actualHoursInYear = normalV; all.volumes.actualHoursInYear = allV;
	}

	public void setActualHoursInMonth(int monthJanEq0, int normalV, int allV) {
		// actualHoursInMonth is indexed by month directly, with no annual slot.
		normal.volumes.actualHoursInMonth[monthJanEq0] = normalV; all.volumes.actualHoursInMonth[monthJanEq0] = allV;
	}

	public void setYear(int _endYear, int _startMonth) {
		endYear = _endYear; startMonth = _startMonth;
		// A year that does not start in January begins in the previous calendar year; startMonth 6
		// with end year Y starts in Y-1.
		int startYear = startMonth==0 ? endYear : endYear-1;
		GregorianCalendar gc = TimeUtils.newCalendar(startYear, startMonth,1);
		hoursInYear = 0;
		for (int month = 0; month < 12; month++) {
			// Hours per month are 24 times the actual days in that month, so a 29-day February
			// counts 696 hours and the year 8784.
			hoursInMonth[month] = 24 * gc.getActualMaximum(Calendar.DAY_OF_MONTH);
			gc.add(Calendar.MONTH, 1);
			hoursInYear += hoursInMonth[month];
		}
	}
}
