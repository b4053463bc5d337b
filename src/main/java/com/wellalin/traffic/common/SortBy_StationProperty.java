/*
 * Orders stations by several fields in turn, where the first nonzero field comparison decides and
 * later fields only break ties.
 */
package com.wellalin.traffic.common;

import java.util.Comparator;

class SortBy_StationProperty implements
		Comparator<TrafficMonitoringStation> {
	
	private StationFieldEnum[] keys;

	protected SortBy_StationProperty(StationFieldEnum... keys) {
		this.keys= keys;
	}
	
	@Override
	public final int compare(TrafficMonitoringStation o1, TrafficMonitoringStation o2) {
		int d= 0;
		for(StationFieldEnum field:keys) {
			d=field.compare(o1, o2);
			if(d!=0)
				break;
		}
		return d;
	}

}
