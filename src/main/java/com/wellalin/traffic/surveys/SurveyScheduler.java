/*
 * Returns zero as the scheduled end time for any survey passed in.
 */
package com.wellalin.traffic.surveys;

import com.wellalin.traffic.common.TrafficSurvey;

public class SurveyScheduler {

	public SurveyScheduler() {
	}

	public long getScheduledEndTime(TrafficSurvey contract) {

		long result = 0;

		return result;
	}

}
