/*
 * Abstract vehicle filter that owns a daily volume result for a list of logging positions. The
 * constructor copies each position's ID, direction and lane into parallel arrays in list order. It
 * then builds the result from the trimmed start time, the day count and the class window, and
 * subclasses fill that result as vehicles pass through.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;

abstract class _TallyResultBridge extends
VehicleFilter {

	protected final VolumeDailyReportResult result;

	public _TallyResultBridge(LoggingPositionList locs, TimeUtils.DateBoundaryTrim times,
			int startClass, int numClasses) {
		// Index i in all three arrays refers to the same position.
		int[] locids= new int[locs.size()];
		String[] dirs= new String[locs.size()];
		int[] lanes= new int[locs.size()];
		for (int i= 0; i < locs.size(); i++) {
			LoggingPosition lp= locs.getPosition(i);
			locids[i]= lp.getId();
			dirs[i]= lp.getDirectionTo();
			lanes[i]= lp.getLaneAsInt();
		}
		result= new VolumeDailyReportResult(locids, dirs, lanes,
				times.from, times.days, startClass, numClasses);
	}

	public VolumeDailyReportResult getResult() {
		return result;
	}

}
