/*
 * Deletes surveys and detaches their stations from the project's station group. The single-survey
 * path refuses when a recount survey points back at this one. It reads the record first so its
 * station and project are still known after deletion, then moves the station out of the project
 * group. deleteList does the same for many ids. It collects per-survey failures instead of
 * throwing, and removes group memberships in one bulk assignment afterwards.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.ps.PsSurveySearchKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Delete a survey record.
 * 
 */
public class _SurveyDelete extends WIMNetAction
{
	public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) 
		throws Exception
	{   
		delete(request.getUser(),
			request.assertInt("surveyid"), 
			true,
			super.getWimnetService().getPs().getPsSurveySchedule()
		);
		return "ok";
	}
	
	/**
	 * Delete a list of surveys and remove their stations from the project groups.
	 * @param user
	 * @param surveyIds List of survey IDs
	 * @return exceptions for the surveys that could not be deleted
	 * @throws Exception
	 */
	public List<Exception> deleteList(User user, List<Integer> surveyIds, WimnetProgressMeter meter) throws Exception
	{
		meter.setAddProgressUpdatesToHistory(false);
		meter.setProgressTarget(surveyIds.size());
		List<Exception> result = new ArrayList<Exception>();
		
		PsSurveySchedule ps = super.getWimnetService().getPs().getPsSurveySchedule();
		TrafficSurveyList requestedSurveys = new TrafficSurveyList();
		TrafficSurveyList actualSurveysDeleted = new TrafficSurveyList();
		// Ids that match no stored survey do not appear in this list, while the progress target
		// still counts every requested id.
		ps.getSurveys(PsSurveySearchKey.BY_SURVEYIDS, surveyIds, requestedSurveys);
		int i=0;
		for (TrafficSurvey survey : requestedSurveys)
		{
			meter.progress(i++);
			try
			{
				// check if a recount survey refers to this one as its previous survey
				if (hasDependentRecount(ps, survey.getSurveyId()))
					super.throwException("A recount survey record depends on record "+survey.getSurveyId()+
						". Please delete the recount record first.", survey.getSurveyId());
				// Only surveys whose delete succeeded are added, so the group removal below skips
				// the ones that failed.
				ps.deleteSurvey(user, survey.getSurveyId());
				actualSurveysDeleted.add(survey);
			}
			catch (Exception ex)
			{
				result.add(ex);
			}
		}
		StationList stationsFromDeletedSurveys = new StationList();
		String[] stationIDs = actualSurveysDeleted.toStationIdArray();
		// Stations for all deleted surveys are fetched in one lookup, then matched back by the
		// client station id each survey stores.
		super.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONIDLIST, stationIDs, false, false, -1, stationsFromDeletedSurveys);
		PsSiteGroup.StationStationGroupAssignment psAddRemove = super.getWimnetService().getPs().getPsSitegroup().newBulkAssignment(user, false, true);
		try
		{
			for (TrafficSurvey survey : actualSurveysDeleted)
			{
				try
				{
					// A station that cannot be found or removed from its group is skipped
					// silently, since its survey is already deleted.
					TrafficMonitoringStation station = stationsFromDeletedSurveys.getSiteFromClientId(survey.getStationId());
					psAddRemove.removeStationFromGroup(station.getId(), survey.getProjectId());
				}
				catch (Exception _ignore)
				{
				}
			}
		}
		finally
		{
			psAddRemove.close();
		}
		return result;
	}

	private void delete(User user, int surveyId, boolean checkDependencies, PsSurveySchedule ps) throws Exception
	{
		if (checkDependencies)
		{
			// check if a recount survey refers to this one as its previous survey
			if (hasDependentRecount(ps, surveyId))
				super.throwException("A recount survey record depends on record "+surveyId+". Please delete the recount record first.", surveyId);
		}
		// Read before deleting, because the station and project ids are needed for the group move
		// after the record is gone.
		TrafficSurvey survey = ps.getSurvey(surveyId);
		ps.deleteSurvey(user, surveyId);
		
		_SurveyAssignProjectToGroup assigner = new _SurveyAssignProjectToGroup();		
		// moveJobGroup receives the old project and null as the new one, since the survey no
		// longer exists.
		assigner.moveJobGroup(user, survey.getStationId(), survey.getProjectId(), null);
	}
	
	/**
	 * A dependent recount is reported exactly when the lookup by previous id returns without
	 * throwing; any exception, not only not-found, counts as no dependent.
	 */
	private boolean hasDependentRecount(PsSurveySchedule ps, int previousSurveyId)
	{
		try
		{
			ps.getSurveyFromPreviousId(previousSurveyId);
			return true;
		}
		catch (Exception ignored)
		{
		}
		return false;
	}
}
