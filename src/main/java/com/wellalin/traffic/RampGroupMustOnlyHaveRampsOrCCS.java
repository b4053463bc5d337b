/*
 * Station-group rule that refuses to add a short-term monitoring station that has positions to a
 * ramp-category group unless at least one of its monitored positions has a ramp-on or ramp-off
 * lane purpose. Group creation is always accepted, and every other assignment passes.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class RampGroupMustOnlyHaveRampsOrCCS implements StationBusinessRules.StationGroupBusinessRule
{

	public String getId()
	{
		return "rampbalancing";
	}

	public String getDescription() 
	{
		return "Short term stations must be a ramp on or ramp off";
	}

	public boolean isCreationOrAssignmentRule() {
		return false;
	}

	public boolean isValidCreate(SiteGroup stationGroup, boolean addRemove) {
		return  true;
	}

	public boolean isValidAssignment(TrafficMonitoringStation station,
			SiteGroupList currentGroups, String proposedGroupName,
			StationGroupCategory proposedGroupCategory, boolean addRemove) 
	{
		// Only additions (addRemove true) to ramp-category groups are checked, so removals and
		// other categories always pass.
		if(proposedGroupCategory != StationGroupCategory.ramp)
			return true;
		if(addRemove==false)
			return true;
		
		// Permanent stations are not restricted, whatever their positions.
		if(!station.isShortTermMonitoring())
			return true;
		
		if(station.size()<=0)
			return true;//we don't care about an empty station yet

		//at least one monitored position must be a ramp on or ramp off
		for(LoggingPosition lp : station.getMonitoredPositions())
		{
			// The loop returns at the first matching position, so one ramp position is enough,
			// whatever the other positions are.
			if(lp.getMFR()==LanePurpose.rampoff || lp.getMFR()==LanePurpose.rampon)
				return true;
		}
		
		// This is reached only for a non-empty short-term station joining a ramp group with no
		// ramp-on or ramp-off position.
		return false;
	}

}
