/*
 * Adds a result, identified by the "_key" parameter and described by "_description", to the
 * requesting user's study folder, and replies "ok".
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.report.cache.StudyFolder;

public class _AddReportToStudyFolder extends WIMNetAction
{
	public String doProcess(bias.app.Application app, bias.jsp.BIASServletRequestWrapper request, WimnetProgressMeter progressMeter) throws Exception
	{
		StudyFolder folder = getWimnetService().getStudyFolder(request.getUser());
		folder.addResult(request.getParameter("_key"), request.getParameter("_description"));
		return "ok";
	}
}
