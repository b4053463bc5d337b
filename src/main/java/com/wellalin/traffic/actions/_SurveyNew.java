/*
 * Creates one survey in waiting status from the form's station, type, project, start month and
 * duration, reading device ids the same way as editing. It saves the survey and then places its
 * station in the project's station group.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyStatus;

/**
 * Create a new survey record.
 * 
 */
public class _SurveyNew extends WIMNetAction
{
	public String doProcess(Application application,
			BIASServletRequestWrapper request, WimnetProgressMeter meter)
			throws Exception
	{
		// The day of month defaults to 1 when "_dayfrom" is absent; unlike editing, the duration
		// here is required.
		long scheduledStartTime = TimeUtils.newCalendar(
				request.assertInt("_yearfrom"),
				request.assertInt("_monthfrom"),
				request.getParameter("_dayfrom", 1)).getTimeInMillis();

		TrafficSurvey survey = new TrafficSurvey();
		survey._setAll(-1,                                      // id
				request.assertString("ownersiteid"),            // station id
				request.assertString("datatype"),               // type of survey
				request.getParameter("projectid"),              // project id
				scheduledStartTime,
				request.assertDouble("duration"),
				TrafficSurveyStatus.STATUS_WAITING.getStatusId(),
				-1);      // no previous survey id
		_SurveyEdit.assignDeviceIDs(request, survey);

		User user = request.getUser();
		super.getWimnetService().getPs().getPsSurveySchedule().newSurvey(user, survey);

		_SurveyAssignProjectToGroup assigner = new _SurveyAssignProjectToGroup();		
		// No previous project is given because the survey is new.
		assigner.moveJobGroup(user, survey.getStationId(), null, survey.getProjectId());

		return "ok";
	}
}
