/*
 * Applies one bulk action to the surveys ticked in a list form. Ticked ids come from checkbox
 * parameters. The surveyresult value picks a status change, a deletion through _SurveyDelete or a
 * recount through _SurveyRecount, and a status change is written in one call for all ids.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficSurveyStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class _SurveyUpdateAll extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter)
			throws Exception {
		
		ArrayList<Integer> ids = new ArrayList<Integer>();
		User user = request.getUser();
		
		Iterator<String> props = request.getParameterNames();
		while (props.hasNext()) {
			String name = props.next();
			String value = request.getParameter(name);
			// Parameters named cb_ followed by a survey id count when checkBoxValue accepts their
			// value, e.g. cb_1234 gives 1234; a non-numeric suffix makes parseInt throw.
			if (name.startsWith("cb_") && checkBoxValue(value)) {
				int surveyId = Integer.parseInt(name.substring(3));
				ids.add(Integer.valueOf(surveyId));
			}
		}
		
		String status = request.assertString("surveyresult");
		int MONTHS_DEFAULT = super.getWimnetService().getConfiguration().getProgramOptions().getSurveyRecountDefaultMonths();
		// The recount offset comes from the request parameter, with the configured default months
		// as the fallback.
		int recountMonths = request.getParameter("recountmonths", MONTHS_DEFAULT);
		TrafficSurveyStatus statusChangeTo = null;
		_SurveyRecount recount = null;
		_SurveyDelete delete = null;
		
		// A surveyresult that matches none of these names leaves all three unset, and the request
		// changes nothing and returns ok.
		if (status.equals("delete")) {
			delete = new _SurveyDelete();
		} else if (status.equals(_SurveyDatasourceSubmit.ActionOption.recount.name())) {
			recount = new _SurveyRecount();
		} else if (status.equals(_SurveyDatasourceSubmit.ActionOption.complete.name())) {
			statusChangeTo = TrafficSurveyStatus.STATUS_SUCCESS;
		} else if (status.equals(_SurveyDatasourceSubmit.ActionOption.incomplete.name())) {
			statusChangeTo = TrafficSurveyStatus.STATUS_FAILURE;
		} else if (status.equals(_SurveyDatasourceSubmit.ActionOption.waiting.name())) {
			statusChangeTo = TrafficSurveyStatus.STATUS_WAITING;
		}
		
		if (statusChangeTo != null) {
			
			 super.getWimnetService().getPs().getPsSurveySchedule().updateSurveysStatus(user, ids, statusChangeTo);
		
		} else {
		
			List<Exception> errs = null;
		
			if (delete != null) {
				errs = delete.deleteList(user, ids, meter);
			} else if (recount != null) {
				// recountList refuses the whole batch if any selected survey already has a
				// recount.
				errs = recount.recountList(user, ids, recountMonths);
			}
			
			//TODO Something with errs
		}
		
		return "ok";
	}

}
