/*
 * Splits a time-ordered stream of vehicles into calendar days, and each day into 24 hourly
 * _ALSRFilter accumulators. When a vehicle from a different day arrives, the finished day is
 * written through the parent as comma-separated rows and the accumulators are replaced. Each row
 * holds locid, the date of the day's first vehicle, the hour, a bin label and one count per group
 * distribution. flushBeforeClose must be called at the end, or the last day is never written.
 */
package org.ixdalin.wimnet;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.impl._ALSRFilter;
import com.wellalin.traffic.report.util.IxdalinTable83b;

import java.util.Calendar;
import java.util.GregorianCalendar;

class _DailySpectra extends VehicleFilter {
	private char DELIM = ',';
	private int lastDay = -1;
	/**
	 * printCache takes every date column from this timestamp, so all rows of one day share the
	 * same date.
	 */
	private long firstVehicleInDay = -1;
	
	@SuppressWarnings("unused")
	public _DailySpectra() {}
	
	/**
	 * Indexed by HOUR_OF_DAY, 0 to 23, and refilled with fresh accumulators by reset.
	 */
	private _ALSRFilter[] hours = new _ALSRFilter[24];
	private int locid;
	private LoadSpectraByDay parent;
	
	/*
	 * Without locid being set it won't figurout
	 * what to do. 
	 * 
	 * lastDay = -1; is a special case - it's used to
	 * denote 'uninitialised'
	 */
	public _DailySpectra(LoadSpectraByDay parent, int locid) {
		this.parent = parent;
		this.locid = locid;
		reset();
	}
	
	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
    GregorianCalendar gc = TimeUtils.newCalendar(vehicle.getTime());
		int hour = gc.get(Calendar.HOUR_OF_DAY);
		int day = gc.get(Calendar.DAY_OF_YEAR);
		if (lastDay == -1) {
			lastDay = day;
			firstVehicleInDay = vehicle.getTime();
		} else if (lastDay != day) {
			writeAndReset();
			lastDay = day;
			firstVehicleInDay = vehicle.getTime();
		}
		hours[hour].consume(vehicle);
		return true;
	}

	private void printCache() throws Exception {
    GregorianCalendar gc = TimeUtils.newCalendar(firstVehicleInDay);
		
		/* go through the hours, getting the ALSR table from each one */
		for (int h=0; h<hours.length; h++) {
			IxdalinTable83b report = hours[h].getResult();
			/* go through the bins of the table */
			for (int bin=0; bin<report.numberOfBins(); bin++) {
				/* fixed part, print-out loop data */
				parent._print(locid);
				parent._print(DELIM);
				parent._print(gc.get(Calendar.YEAR));
				parent._print(DELIM);
				// Calendar months are zero-based, so January prints as 1.
				parent._print(gc.get(Calendar.MONTH)+1);
				parent._print(DELIM);
				parent._print(gc.get(Calendar.DAY_OF_MONTH));
				parent._print(DELIM);
				parent._print(gc.get(Calendar.DAY_OF_WEEK));
				parent._print(DELIM);
				parent._print(h);
				parent._print(DELIM);
				// Bin label is (bin+1)*10, for example bin 0 prints 10 and bin 4 prints 50.
				parent._print((bin+1)*10);
				/* various ALSR values */
				for (int i=0; i<report.getNumberOfGroupDistributions(); i++) {
					parent._print(DELIM);
					parent._print(report.getDistribution(i).getCategory(bin).getNumber());
				}
				parent._println();
			} /* bins in report */
		} /* hours */
	}
	
	private void writeAndReset() throws Exception {
		printCache();
		reset();
	}
	
	private void reset() {
		for (int i=0; i<24; i++) 
			hours[i] = new _ALSRFilter();
	}
	
	public void flushBeforeClose() throws Exception {
		// Nothing is written if no vehicle was ever seen.
		if (lastDay != -1)
			writeAndReset();
	}
}
