package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

/**
 * result bridge for volume by tally regardless of distinction
 */
class _VolumeTallyResultBridge extends _TallyResultBridge
{

	/**
	 * constructor
	 */
	public _VolumeTallyResultBridge(LoggingPositionList locs,TimeUtils.DateBoundaryTrim times)
	{
		// The two zero arguments are passed as they stand to the base bridge.
		super(locs,times,0,0);
	}

	/**
	 * adds the vehicle count of the tally to the result
	 */
	protected boolean doFilter(WimnetTally vehicle) throws Exception
	{
		// Adds the total vehicle count for the tally's location, day and hour.
		result.add(vehicle.getLocId(),vehicle.getDay(),vehicle.getHour(),vehicle.getVehCount());
		// Unlike the other bridges here, this returns true.
		return true;
	}

}
