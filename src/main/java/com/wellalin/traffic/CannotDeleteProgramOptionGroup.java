/*
 * Station group rule that forbids removing the group named as the default station group in the
 * program options' default report data; every other creation and every assignment passes.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class CannotDeleteProgramOptionGroup implements StationBusinessRules.StationGroupBusinessRule {

	private Configuration config = null;
	
	public CannotDeleteProgramOptionGroup(Configuration config) {
		this.config = config;
	}

	public String getId() {
		return "progopt";
	}

	public String getDescription() {
		return "Cannot delete a station group assigned in Program Options";
	}

	public boolean isCreationOrAssignmentRule() {
		return true;
	}

	public boolean isValidCreate(SiteGroup stationGroup, boolean addRemove) {
		// A false addRemove is treated as a removal, and only then is the group checked, by its
		// name.
		if (!addRemove) {
			if (config.getProgramOptions().getDefaultReportData().isDefaultStationGroup(stationGroup.getName())) {
				return false;
			}
		}
		
		return true;
	}

	public boolean isValidAssignment(
		TrafficMonitoringStation station,
		SiteGroupList currentGroups,
		String proposedGroupName, 
		StationGroupCategory proposedGroupCategory,
		boolean addRemove) {
		
		return true;
	}

}
