package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.HistogramList;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Produces a speeding report: vehicles within a speed range by hour of the day,
 * for each day of the week, together with the total counts.
 */
public class _DailySpeedingReport extends Report 
{
	
	@Override
	public ReportInfo getInfo()
	{
		ReportInfo result = new ReportInfo("speedday", "3",
				ReportInfo.ReportParam.createArray("startunits", "timeinc", "vehclasslow", "vehclasshigh", "speedstart", "speedend"),
				false, false, // only non-excluded data
				true, 	// collates tallies
				false, 	// only vehicles with "good" data
				true, 	// collates groups
				true,
				true,	// internal
				true, 	// user must be associated with atleast one site to run it interactively
				true, 	// uses a vehicle class
				true,	// uses a vehicle class range
				true,  	// whether this report may be run for multiple sites
				true, // run in background for queued
				true, // run on cluster
				80, 81);
		return result;
	}
	
	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid) 
			throws Exception {
		int[] locids = new int[1];
		locids[0] = locid;
		return doReportCombined(request, locids);
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids)
			throws Exception {
		User u = request.getUser();
		
		// parses speeds in the user's units:
		UnitFormatter uf = UnitFormatter.create(u);
		
		int timeinc = request.assertInt("timeinc");
		int vehclass_min = request.assertInt("vehclasslow");
		int vehclass_max = request.assertInt("vehclasshigh");
		double base_speed = uf.parseSpeed(request.assertString("speedstart"));
		double end_speed = uf.parseSpeed(request.assertString("speedend"));
		
		// set up the result bridge:
		_DailySpeedingReportResultBridge result = 
			new _DailySpeedingReportResultBridge(base_speed, end_speed, timeinc, vehclass_min, vehclass_max);
		
		// Integer.MAX_VALUE is passed as the vehicle limit, so no practical cap applies to the
		// number of vehicles read.
		super.getVehiclesFromLocations(request, locids, result, Integer.MAX_VALUE, true);
		
		return result.getResult();
	}

	/**
	 * Counts vehicles in the class range by weekday and hour. total gets every vehicle in the
	 * class range; included gets only those whose speed is in [base_speed, end_speed).
	 */
	private static class _DailySpeedingReportResultBridge extends VehicleFilter {
		
		public HistogramList included;
		public HistogramList total;
		
		private int vehclass_max = 1;
		private int vehclass_min = 1;
		private int timeinc = 24;
		private double base_speed = 0.0;
		private double end_speed = 0.0;
		
		public _DailySpeedingReportResultBridge(double base_speed, double end_speed, int timeinc, int vehclass_min, int vehclass_max) {
			super();
			this.vehclass_min = vehclass_min;
			this.vehclass_max = vehclass_max;
			this.timeinc = timeinc;
			this.base_speed = base_speed;
			this.end_speed = end_speed;
			this.included = new HistogramList();
			this.total = new HistogramList();
			// one histogram per day of the week
			for (int i = 0; i < 7; i++) {
				// Each histogram starts at hour 0 with bins timeinc hours wide and 24 / timeinc
				// bins, e.g. timeinc 3 gives 8 bins. timeinc must be nonzero, and a value that
				// does not divide 24 leaves the last hours without a bin.
				this.included.add(new Histogram(0.0, timeinc, 24 / timeinc));
				this.total.add(new Histogram(0.0, timeinc, 24 / timeinc));
			}
		}
		
		@Override
		protected boolean doFilter(Vehicle vehicle) throws Exception {
			if (this.vehclass_min <= vehicle.getVehicleClass() 
					&& this.vehclass_max >= vehicle.getVehicleClass()) {
				int veh_date_bin = 0;
				int veh_time_bin = 0;
				
				GregorianCalendar gc = TimeUtils.newCalendar(vehicle.getTime());
				
				// Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the index runs 0
				// for Sunday to 6 for Saturday.
				veh_date_bin = gc.get(Calendar.DAY_OF_WEEK) - 1;
				// The raw hour 0..23 is added as a value; the histogram maps it into its
				// timeinc-wide bin.
				veh_time_bin = (int) Math.floor(gc.get(Calendar.HOUR_OF_DAY));
				
				// make a bin in the total list:
				this.total.get(veh_date_bin).add(veh_time_bin);

				// The lower speed bound is inclusive and the upper bound exclusive, so adjacent
				// ranges never count a vehicle twice.
				if ((vehicle.getSpeed() >= this.base_speed) && (vehicle.getSpeed() < this.end_speed)) {
					
					// it's included in the histogram data:
					this.included.get(veh_date_bin).add(veh_time_bin);
					
					return true;
				} else {
					return false;
				}
				
			} else {
				return false;
			}
		}
	
		/**
		 * The result has 14 histograms: indices 0..6 are the in-range counts Sunday to Saturday,
		 * and 7..13 are the matching totals. Consumers rely on this order.
		 */
		public HistogramListReportResult getResult() {
			HistogramList result = new HistogramList();
			
			// the included histograms first, then the totals:
			for (int i = 0; i < 7; i++) {
				result.add(this.included.get(i));
			}
			for (int i = 0; i < 7; i++) {
				result.add(this.total.get(i));
			}
			
			return new HistogramListReportResult(result);
		}
	}
}
