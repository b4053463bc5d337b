/*
 * Accumulates per-hour-of-day speed statistics from a stream of vehicles. It keeps volumes by hour
 * and weekday, one speed histogram per hour, and counts of whole-number speeds per hour. getResult
 * derives each hour's mode speed from those counts and packages it with the histograms and
 * volumes.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.SpeedStatsReportResult;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.HistogramList;

import java.util.Calendar;
import java.util.GregorianCalendar;

class _SpeedStatsReportResultFilter extends VehicleFilter {
	/**
	 * Speeds whose integer part reaches this value are left out of the mode counts, but still
	 * enter the volumes and histograms.
	 */
	int MAX_REASONABLE_SPEED = 150;
	
	private int[][] hourlyVolumes = new int[24][7];
	/**
	 * Indexed by hour of day and then truncated speed.
	 */
	private int[][] modeSpeeds = new int[24][MAX_REASONABLE_SPEED];
	private HistogramList speeds = new HistogramList();
	
	private int minClass;
	private int maxClass;
	
	public _SpeedStatsReportResultFilter(int minClass, int maxClass, int bins, double binWidthKph) {
		for(int i = 0; i < 24; i++) {
			speeds.add(
					new Histogram(0.0, bins, binWidthKph));//all hours start at speed 0
		}
		this.minClass = minClass;
		this.maxClass = maxClass;		
	}
	
	@Override
	protected boolean doFilter(Vehicle veh) throws Exception {
		if(minClass != -1) {
			if(veh.getVehicleClass() < minClass || veh.getVehicleClass() > maxClass) {
				return false;
			}
		}
		// A new GregorianCalendar uses the JVM's default time zone, so hour and weekday are taken
		// in that zone.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(veh.getDate());
		// Sunday becomes index 0 and Saturday index 6.
		int dayOfWeek = gc.get(Calendar.DAY_OF_WEEK) - 1;//the -1 is to convert 1-7 range to 0-6
		int hourOfDay = gc.get(Calendar.HOUR_OF_DAY);
		
		hourlyVolumes[hourOfDay][dayOfWeek]++;
		speeds.get(hourOfDay).add(veh.getSpeed());
		// The cast truncates, so 59.9 is counted at speed 59.
		int speed = (int) veh.getSpeed();
		if(speed < MAX_REASONABLE_SPEED) {
			modeSpeeds[hourOfDay][speed]++;
		}		
		return true;
	}
	
	public SpeedStatsReportResult getResult() {
		int[] modeSpeed = new int[24];
		int[] vehsInModeSpeed = new int[24];
		for(int j = 0; j < 24; j++) {
			for(int i = 0; i < modeSpeeds[j].length; i++) {
				// Strict greater-than keeps the lowest speed on ties: 40 vehicles at 50 and 40 at
				// 60 give a mode of 50. An hour with no vehicles keeps mode 0 with count 0.
				if(modeSpeeds[j][i] > vehsInModeSpeed[j]) {
					modeSpeed[j] = i;
					vehsInModeSpeed[j] = modeSpeeds[j][i];
				}
			}
		}
		SpeedStatsReportResult result = new SpeedStatsReportResult(speeds, hourlyVolumes, modeSpeed);
		return result;
	}

	
}
