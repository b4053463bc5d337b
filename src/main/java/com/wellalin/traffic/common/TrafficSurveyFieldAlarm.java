package com.wellalin.traffic.common;

/**
 * Field alarm kinds whose id and description are both the constant's name.
 */
public enum TrafficSurveyFieldAlarm implements NameDescriptionInterface {

	none, general, hoses, noise, collision;

	public String getId() {
		return name();
	}

	public String getDescription() {
		return name();
	}
}
