package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;

import java.util.ArrayList;
import java.util.List;

/** holds a survey, one of its stations and the content attached to it */
class SurveyStationContent
{
	public final TrafficSurvey survey;

	SurveyStationContent(TrafficSurvey ts)
	{
		this.survey = ts;
	}

	/**
	 * The survey is fixed at construction, while the station is assigned later; content starts
	 * empty and is filled in place, because the list reference is final.
	 */
	TrafficMonitoringStation station;
	final List<ImageObjectInfo> content = new ArrayList<>();

}
