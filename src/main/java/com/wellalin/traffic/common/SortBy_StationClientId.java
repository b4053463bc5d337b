package com.wellalin.traffic.common;

import java.util.Comparator;

/**
 * Sorts by a regional ID. Regional IDs are usually associated with a network. This
 * is the client's own reference ID for the monitor.
 * 
 * The client IDs are compared with the string comparator given to the constructor.
 */
class SortBy_StationClientId implements Comparator<TrafficMonitoringStation> {

	private Comparator<String> comparator;

	public SortBy_StationClientId(Comparator<String> c) {
		this.comparator = c;
	}

	/**
	 * Client IDs may be null, so the comparator given must accept null or this throws.
	 */
	@Override
	public int compare(TrafficMonitoringStation o1, TrafficMonitoringStation o2) {
		return comparator.compare(o1.getClientID(), o2.getClientID());
	}

}
