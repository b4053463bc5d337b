/*
 * Counts vehicle classes per location, day and hour from tallies into the inherited result.
 * Distinct tally times seen for the primary location are counted as actual data hours.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;

class _ClassMixDailyTallyResultBridge extends _TallyResultBridge {
	private int numHours = 0;
	private long _lastTime;
  
	public _ClassMixDailyTallyResultBridge(final LoggingPositionList locs, 
                                         TimeUtils.DateBoundaryTrim times, int startClass, int numClasses)  throws Exception {
		super(locs, times, startClass, numClasses);
	}
  
	protected boolean doFilter(WimnetTally tally) throws Exception{
		
		// Only tallies from the location set through setLocId advance the hour count. Tallies from
		// other locations still add class counts.
		boolean addToOverallCount = (getLocId() == tally.getLocId());
    
		// A new hour is counted only when the time differs from the previous counted tally. For
		// example, times 10:00, 10:00, 11:00 give 2 hours. A time that recurs after a different
		// one is counted again.
		if (addToOverallCount && tally.getTime() != _lastTime) {
			numHours++;
			_lastTime = tally.getTime();
		}
		// Class indexes run from 0 to numberOfClasses - 1, whatever the classifier minimum.
		for (int vehclass = 0; vehclass < result.numberOfClasses(); vehclass++) {
			try {
				result.addVehClassCount(tally.getLocId(), tally.getDay(), tally.getHour(), vehclass, tally.getVehClassCount(vehclass));
			}
			// some tallies come in with vehicle classes not supported by this stations
			// classification so we skip them.
			catch (ArrayIndexOutOfBoundsException e) {
			}
		}
    
		return false;
	}
  
	public VolumeDailyReportResult getResult() {
		// numHours is written into the result only here, so it reflects the tallies seen up to the
		// time of the call.
		result.setActualDataHours(numHours);
		return result;
	}
  
}
