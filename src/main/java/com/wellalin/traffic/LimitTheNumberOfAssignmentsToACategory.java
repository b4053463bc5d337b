package com.wellalin.traffic;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;

/**
 * Automatically lock a given station group when there are not enough stations assigned, or conversely when n stations have been assigned.
 */
class LimitTheNumberOfAssignmentsToACategory implements StationBusinessRules.StationGroupBusinessRule{

	public LimitTheNumberOfAssignmentsToACategory(){
	}

	public String getId(){
		return "limitassigns";
	}
	public String getDescription(){
		return "Number of assignments to certain station group categories";
	}

	public boolean isCreationOrAssignmentRule(){
		return false;
	}

	public boolean isValidCreate(SiteGroup stationGroup, boolean addRemove){
		return true;
	}

	/**
	 * With addRemove true, the station is being added and the category maximum is checked. With it
	 * false, the station is being removed and the category minimum is checked. A limit of zero or
	 * less means no limit.
	 */
	public boolean isValidAssignment(TrafficMonitoringStation station, SiteGroupList currentGroups, String proposedGroupName, StationGroupCategory proposedGroupCategory, boolean addRemove){

		if (addRemove){
			// removal from a category is only prevented when the category has a MINIMUM set, not max
			int maxAssigns=proposedGroupCategory.getMaximumNumberOfStationAssignments();

			if (maxAssigns>0){
				int count=currentGroups.countInCategory(proposedGroupCategory);

				// For example, with a maximum of 3 and 3 stations already in the category, a
				// fourth add gives 4 > 3 and is refused.
				if (count+1>maxAssigns)
					return false;
			}
		}else{
			int minAssigns=proposedGroupCategory.getMinimumNumberOfStationAssignments();

			if (minAssigns>0){
				int count=currentGroups.countInCategory(proposedGroupCategory);

				// For example, with a minimum of 2 and 2 stations in the category, a removal would
				// leave 1 < 2 and is refused.
				if (count-1<minAssigns)
					return false;
			}
		}
		return true;
	}

}
