/*
 * Converts hourly tallies into truck counts per location, day and hour, using the given
 * classifier. The counts are added to the result inherited from _TallyResultBridge, and doFilter
 * always returns false.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;

// Aggregation
class _AllTrucksTallyResultBridge extends _TallyResultBridge {
	private VehicleClassifier classifier;

	public _AllTrucksTallyResultBridge(LoggingPositionList locs, TimeUtils.DateBoundaryTrim times, VehicleClassifier classifier) {
		// Both numeric arguments to the superclass are 0 here; only the classifier changes what is
		// counted.
		super(locs, times, 0, 0);
		this.classifier = classifier;
	}

	protected boolean doFilter(WimnetTally tally) throws Exception {
		result.add(tally.getLocId(), tally.getDay(), tally.getHour(), tally.getTruckCount(classifier));
		return false;
	}
}
