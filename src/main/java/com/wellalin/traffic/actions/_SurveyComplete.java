/*
 * Sets the status of one survey from the "surveyid" and "surveyresult" request parameters and
 * answers "ok"; a missing parameter or a failed update surfaces as the thrown exception.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;

import java.util.ArrayList;

/**
 * Action method that updates the status of a survey to the requested result.
 * 
 */
public class _SurveyComplete extends WIMNetAction
{

	public String doProcess(Application application,
			BIASServletRequestWrapper request, WimnetProgressMeter meter)
			throws Exception
	{
		doProcess(request.assertInt("surveyid"), request.assertInt("surveyresult"), request.getUser());
		return "ok";
	}
	
	private void doProcess(int surveyId, int status, User user) throws Exception
	{
		ArrayList<Integer> surveyIds = new ArrayList<Integer>();
		surveyIds.add(surveyId);
		// The store's update takes a list, so the single id is wrapped in a one-element list, and
		// the status id is sent as its decimal string.
		super.getWimnetService().getPs().getPsSurveySchedule().updateSurveys(user, surveyIds, TrafficSurveyFieldEnum.status, Integer.toString(status));
	}

}
