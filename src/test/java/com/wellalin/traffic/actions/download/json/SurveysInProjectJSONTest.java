/*
 * Gives two surveys the same station id and checks that copying the station's details reaches both
 * of them, not just the first match.
 */
package com.wellalin.traffic.actions.download.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;

import org.junit.jupiter.api.Test;

public class SurveysInProjectJSONTest {

	@Test
	public void everySurveyOnAStationGetsItsDetails() {
		TrafficSurveyList surveys = new TrafficSurveyList();
		for (int id = 1; id <= 2; id++) {
			TrafficSurvey survey = new TrafficSurvey();
			survey.setSurveyId(id);
			survey.setStationId("S1");
			surveys.add(survey);
		}
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("S1");
		station.setRoad("Main Road");

		// Both surveys carry S1, the client id given to the station, so each should receive its
		// road.
		new SurveysInProjectJSON.K(surveys).setLatLongForStationID(station);

		for (TrafficSurvey survey : surveys) {
			assertEquals("Main Road", survey.stationInfo.road);
		}
	}
}
