/*
 * Bulk-sets the field technician on surveys by passing the schedule store, the request, the
 * fieldtech field and the "fieldtech" parameter name to the inherited assign helper, returning its
 * integer result as text.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;

/**
 * Action method for bulk editing of field technician name.
 * 
 */
public class _SurveyAssignToFieldTech extends _SurveyAssignBulkWithCheckboxes
{
	public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
	{
		int result = assign(super.getWimnetService().getPs().getPsSurveySchedule(), request, TrafficSurveyFieldEnum.fieldtech, "fieldtech");
		return Integer.toString(result);		
	}
}
