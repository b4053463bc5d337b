package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.HashSet;

class SurveyAssignAnnualResultToGroupAdapter1 extends VehicleFilter {
	private HashSet<String> stationIds;
	private int validStatus[];

	public SurveyAssignAnnualResultToGroupAdapter1(HashSet<String> stationIds, int validStatus[]) {
		this.stationIds = stationIds;
		this.validStatus = validStatus;
	}
	
	/**
	 * Always rejects; the filter is used only to collect station ids as a side effect.
	 */
	public boolean doFilterOther(Object obj) throws Exception {
		if (obj instanceof TrafficSurvey) addTrafficSurvey((TrafficSurvey)obj);
		return false;
	}
	
	 // add the survey's station to the set, if its office status is one of the valid statuses
	private void addTrafficSurvey(TrafficSurvey ts) {
		// A status listed twice adds the same id twice, which the set keeps once.
		for( int i=0; i< validStatus.length; i++ )   {
			if( validStatus[i] == ts.getOfficeStatus().getStatusId()  )	{
				stationIds.add(ts.getStationId());
			}
		}
	}
}
