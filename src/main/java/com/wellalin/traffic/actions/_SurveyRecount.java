/*
 * Schedules recounts of traffic surveys. Each recount clones a survey into a new waiting survey
 * that is linked to it by previous id and starts a set number of months later, and the old survey
 * is marked as failed. doProcess handles one survey with the configured default months, and
 * recountList handles a batch with a given month offset. Before any change,
 * assertNoExistingRecount rejects a survey that already has a successor.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.ps.PsSurveySearchKey;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class _SurveyRecount extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper req,
			WimnetProgressMeter meter) throws Exception {
		
		int surveyId = req.assertInt("surveyid");
		
		TrafficSurvey oldSurvey = getWimnetService().getPs().getPsSurveySchedule().getSurvey(surveyId);
		int DEFAULT_RECOUNT_MONTHS = getWimnetService().getConfiguration().getProgramOptions().getSurveyRecountDefaultMonths();
		
		this.recount(oldSurvey, DEFAULT_RECOUNT_MONTHS, req.getUser());
		return "ok";
	}

	public List<Exception> recountList(User user, List<Integer> surveyIds, int months) throws Exception {
		
		PsSurveySchedule ps = getWimnetService().getPs().getPsSurveySchedule();
		ArrayList<Exception> result = new ArrayList<Exception>();
		TrafficSurveyList oldSurveys = new TrafficSurveyList();
		ps.getSurveys(PsSurveySearchKey.BY_SURVEYIDS, surveyIds, oldSurveys);
		// Every loaded survey is checked before any is changed, so a single existing recount
		// throws and leaves the whole batch unchanged.
		for (TrafficSurvey oldSurvey : oldSurveys) {
			assertNoExistingRecount(oldSurvey.getSurveyId(), ps);
		}
		for (TrafficSurvey oldSurvey : oldSurveys) {
			recountNoCheck(oldSurvey, months, user, ps);
		}
		
		return result;
	}
	

	private void recount(TrafficSurvey oldSurvey, int months, User user) throws Exception {
		
		PsSurveySchedule ps = super.getWimnetService().getPs().getPsSurveySchedule();
		assertNoExistingRecount(oldSurvey.getSurveyId(), ps);
		recountNoCheck(oldSurvey, months, user, ps);
	}

	private void recountNoCheck(TrafficSurvey oldSurvey, int months, User user, PsSurveySchedule ps)
			throws Exception {
		
		TrafficSurvey newSurvey = (TrafficSurvey)oldSurvey.clone();
		
		newSurvey.setOfficeStatus(TrafficSurveyStatus.STATUS_WAITING);
		newSurvey.setPreviousSurveyId(oldSurvey.getSurveyId());
		// Shifts by calendar months, e.g. a start on 15 January plus 3 becomes 15 April;
		// GregorianCalendar clamps the day, so 31 January plus 1 becomes the last day of February.
		GregorianCalendar gc = TimeUtils.newCalendar(oldSurvey.getScheduledStartTime());
		gc.add(GregorianCalendar.MONTH, months);
		newSurvey.setScheduledStartTime(gc.getTimeInMillis());
		
		// The old survey is written as failed first, then the recount is inserted.
		oldSurvey.setOfficeStatus(TrafficSurveyStatus.STATUS_FAILURE);
		ps.updateSurvey(user, oldSurvey);
		ps.newSurvey(user, newSurvey);
	}

	private void assertNoExistingRecount(int previousSurveyId,
			PsSurveySchedule ps) throws Exception {
		
		// A lookup that throws is taken to mean no recount exists yet; a normal return means one
		// does, and the survey is refused.
		try {
			ps.getSurveyFromPreviousId(previousSurveyId);
		} catch (Exception ex) {
			return;
		}
		throw new Exception("Survey " + previousSurveyId + " already has a recount scheduled");
	}

}
