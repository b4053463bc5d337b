/*
 * A three-state monitoring flag whose IDs are the strings "false", "true" and "filtered". fromId
 * matches these case-sensitively and falls back to monitored for null or unrecognised input, so
 * "TRUE" yields monitored.
 */
package com.wellalin.traffic.common;

public enum MonitoredStatus {

	notmonitored("false", "Not monitored"), monitored("true", "Monitored"), filtered("filtered", "Filtered");

	private String	ID;
	private String	description;

	private MonitoredStatus(String id, String desc) {
		ID = id;
		description = desc;
	}

	public String getId() {
		return ID;
	}

	public String getDescription() {
		return description;
	}

	public static MonitoredStatus fromId(String id) {

		if(id == null) {
			return MonitoredStatus.monitored;
		}
		
		for(MonitoredStatus ms : MonitoredStatus.values()) {
			
			if(ms.ID.equals(id)) {
				return ms;
			}
		}

		return MonitoredStatus.monitored;
	}

}
