/*
 * Keeps one station together with its first two destination directions and the direction of the
 * logging position whose id is locid.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TrafficMonitoringStation;

class LastRecordCache {
	TrafficMonitoringStation lastStation;

	int locid;

	int[] dirs;

	int directionA;

	int directionB;

	int tallyDirection;

	public LastRecordCache(TrafficMonitoringStation spn, int locid) {
		this.locid = locid;

		lastStation = spn;

		dirs = spn.getLoggingPositions().destinationDirections();
		// Example: directions {3} give A = B = 3, and an empty array leaves both at 0.
		if (dirs.length > 0)
			directionA = dirs[0]; // in case there is only one position

		directionB = directionA;
		if (dirs.length > 1)
			directionB = dirs[1];

		tallyDirection = spn.getLoggingPositions().getPositionById(locid).getDirection(true);
	}

}
