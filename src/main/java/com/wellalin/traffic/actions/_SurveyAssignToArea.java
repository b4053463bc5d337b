/*
 * Bulk-sets the geographical area on surveys: the inherited assign helper gets the schedule store,
 * the request, the area field and the "surveyarea" parameter name, and its integer result is
 * returned as text.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;

/**
 * Action method for bulk editing of survey geographical area.
 * 
 */
public class _SurveyAssignToArea extends _SurveyAssignBulkWithCheckboxes
{
	public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
	{
		int result = assign(super.getWimnetService().getPs().getPsSurveySchedule(), request, TrafficSurveyFieldEnum.area, "surveyarea");
		return Integer.toString(result);		
	}
}
