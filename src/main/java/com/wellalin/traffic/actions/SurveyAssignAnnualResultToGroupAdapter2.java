/*
 * Assigns each TrafficMonitoringStation passed through this filter to one named station group, and
 * ticks a progress counter for every station assigned. Other objects are ignored. doFilter always
 * returns false, so the filter keeps nothing, and its work is the group assignment itself.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteGroup;

class SurveyAssignAnnualResultToGroupAdapter2 extends VehicleFilter {
	private PsSiteGroup.StationStationGroupAssignment assigner;
	private WimnetProgressMeter.MeterCounter counter;
	private String groupName;
	
	public SurveyAssignAnnualResultToGroupAdapter2 (String groupName, PsSiteGroup.StationStationGroupAssignment assigner, WimnetProgressMeter meter) {
		this.groupName = groupName;   
		this.assigner = assigner;
		counter= meter.createCounter(200);
	}
	
	public boolean doFilterOther(Object obj) throws Exception {
		if (obj instanceof TrafficMonitoringStation ) {
			return doFilter((TrafficMonitoringStation)obj);
		} else {
			return false;
		}
	}
	
	public boolean doFilter(TrafficMonitoringStation station) throws Exception {
		assigner.addStationToGroup(station.getId(), groupName, null);
		counter.add();
		return false;
	}
}
