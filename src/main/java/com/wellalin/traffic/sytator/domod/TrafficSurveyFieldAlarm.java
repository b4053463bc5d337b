/*
 * Field alarm codes for a survey, where the id and the description both return the constant's
 * name.
 */
package com.wellalin.traffic.sytator.domod;

public enum TrafficSurveyFieldAlarm {

	none
	, general
	, hoses
	, noise
	, collision
	;

	public String getId() {
		return name();
	}

	public String getDescription() {
		return name();
	}
}
