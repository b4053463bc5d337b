/*
 * Finds holes in a stream of tallies by comparing each tally's time with the previous one. It
 * records how many whole hours are missing, keyed by the earlier tally's time in a date-sorted map
 * that getResult wraps for the report.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.MapReportResult;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

class _GapsDurationReportResultBridge extends VehicleFilter {
	
	public Map<Date, Integer> result;
	private WimnetTally prev = null;
	public _GapsDurationReportResultBridge() {
		this.result = new TreeMap<Date, Integer>();		
	}
	
	
	private int gap(WimnetTally prev, WimnetTally next) {
		// Whole hours between the two tallies, truncated toward zero, e.g. 3.5 hours gives 3.
		double res = (next.getTime() - prev.getTime())/TimeUtils.MSEC_IN_HOUR;
		return (int) res;
	}


	@Override
	public boolean doFilter(WimnetTally next) throws Exception {
		// The first tally only seeds prev, since there is nothing yet to compare it with.
		if (prev==null) {
			prev = next;
			return false;			
		} 
		
		int gap = gap(prev,next);
		// Adjacent hourly tallies give a gap of 1 and record nothing; tallies at 10:00 and 13:00
		// give 3 and record 2 missing hours under 10:00.
		if (gap>1)
			result.put(new Date(prev.getTime()), gap - 1);
		
		prev = next;
		return false;
	}

	public MapReportResult  getResult() {
		return  new 	MapReportResult(result);
	}


	
	

}
