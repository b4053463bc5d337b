package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.ParameterNotFoundException;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.ixnovia.io.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Action method to create multiple new survey records from a list of sites, with
 * the given project id, survey duration etc.
 * 
 */
public class _SurveyAssignStationsToProject extends WIMNetAction
{
	/**
	 * Creates one survey per requested station and returns the number created; fails only when
	 * none were created and at least one error was recorded.
	 */
	public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) 
		throws Exception
	{   
		PsSurveySchedule ps = super.getWimnetService().getPs().getPsSurveySchedule();
		User user = request.getUser();
		Map<String,Exception> errs = new HashMap<String,Exception>();
		
		String projectId = request.assertString("projectid").trim();
		TrafficSurveyProject project = ps.getProject(projectId);
		List<TrafficSurvey> surveys = getSurveysFromRequest(request, project);
		int[] result = assignSurveys(surveys, user, ps, errs, meter);
		// Partial success is reported as a count, not an error; an empty station list returns "0"
		// without throwing.
		if (result[0] == 0 && errs.size()>0)
		{
			// Only the first error in map order is quoted, though the count covers all of them.
			Map.Entry<String,Exception> e = errs.entrySet().iterator().next();
			throw new Exception(errs.size()+" errors. Example "+e.getKey()+": "+e.getValue().getMessage(), e.getValue());
		}
		return Integer.toString(result[0]);
	}
	
	/**
	 * Assign list of surveys to schedule. Returns [0]=no succeeded, [1]=no failed.
	 * @param list
	 * @param user
	 * @param ps
	 * @return Array of 2 ints - [0] no of surveys assigned, [1] no of surveys failed
	 */
	protected static int[] assignSurveys(List<TrafficSurvey> list, User user, PsSurveySchedule ps, Map<String,Exception> errs, WimnetProgressMeter meter)
	{
		int[] result = new int[2];
		// A failure on one survey is recorded and the loop carries on, so earlier successes stay
		// in place.
		for (TrafficSurvey survey : list)
		{
			try
			{
				ps.newSurvey(user, survey);
				result[0]++;
			}
			catch (Exception ex)
			{
				meter.error(survey.getStationId(), ex);
				// Keyed by station id, so two failures for the same station keep only the later
				// exception, while result[1] still counts both.
				errs.put(survey.getStationId(), ex);
				result[1]++;
			}
		}		
		return result;
	}

	/**
	 * Extract survey object list from request.
	 * Includes both checkbox (object "cb_STATIONID") and compact list methods.
	 * @param request
	 * @param project project object (contains default duration)
	 * @return Survey object list
	 * @throws ParameterNotFoundException
	 */
	private ArrayList<TrafficSurvey> getSurveysFromRequest(BIASServletRequestWrapper request, TrafficSurveyProject project) 
	throws ParameterNotFoundException
	{
		ArrayList<TrafficSurvey> result = new ArrayList<TrafficSurvey>();
		String surveyType = request.assertString("datatype");
		// The project default is in hours and converted to days here; a "duration" request value
		// overrides it, and a missing or unparsable one is ignored.
		double surveyDurationDays = project.setDurationHrs()/24.0;
		{
			try
			{
				surveyDurationDays = request.assertDouble("duration");
			}
			catch (Exception ignored)
			{
			}
		}
		{
			// compact list - "sites" and "starttimes" fields

			String stationIDs = request.getParameter("sites");
			String startTimes = request.getParameter("starttimes");

			if (stationIDs != null)
			{
				// The start times are indexed by the same position as the station ids, so both
				// lists must be the same length and order, and "starttimes" must be present
				// whenever "sites" is.
				String[] _stationIDs = StringTool.split(stationIDs, ',');
				String[] _startTimes = StringTool.split(startTimes, ',');		
				
				for (int i=0; i<_stationIDs.length; i++)
				{
					if (_stationIDs[i] != null)
					{
						TrafficSurvey survey = new TrafficSurvey();
						survey.setStationId(_stationIDs[i]);
						survey.setProjectId(project.getSurveyProjectId());
						survey.setOfficeStatus(TrafficSurveyStatus.STATUS_WAITING);
						assignStartDate(_startTimes[i], survey);
						// Days are converted back to whole hours, for example 1.5 days gives 36.
						survey.setDurationHours((int)Math.rint(surveyDurationDays*24));
						survey.setTypeOfSurvey(surveyType);
						result.add(survey);						
					}
				}
			}
		}
		
		Iterator<String> props = request.getParameterNames();
		while (props.hasNext())
		{
			String name = props.next();
			String value = request.getParameter(name);
			
			// Checkbox stations come after the compact list, so a station given both ways yields
			// two surveys.
			if (name.startsWith("cb_") && checkBoxValue(value))
			{
				String stationId = name.substring(3);
				
				TrafficSurvey survey = new TrafficSurvey();
				survey.setStationId(stationId);
				survey.setProjectId(project.getSurveyProjectId());
				survey.setOfficeStatus(TrafficSurveyStatus.STATUS_WAITING);
				// With no "sd_" value the survey keeps whatever start time a new TrafficSurvey
				// has.
				String sd = request.getParameter("sd_" + stationId);
				if (sd!=null)
				{
					assignStartDate(sd, survey);
				}
				survey.setDurationHours((int)Math.rint(surveyDurationDays*24));
				survey.setTypeOfSurvey(surveyType);
				result.add(survey);
			}
		}
		return result;
	}

	/**
	 * Assign survey start date (in format YYYY_MM).
	 * Sets day of month to 1.
	 * Returns TRUE if the start date was read from the value, FALSE if the value was too short and
	 * the current month was assigned instead.
	 * @param yyyy_mm
	 * @param survey
	 */
	private boolean assignStartDate(String yyyy_mm, TrafficSurvey survey)
	{
		boolean result = true;
		int year = 0;
		int month = 0;

		// Values shorter than 6 characters fall back to the current month; otherwise the year is
		// characters 0 to 3, the month is everything after the separator at index 5, for example
		// "2014_07" gives 2014 and 7, and a non-numeric value throws NumberFormatException.
		if (yyyy_mm.length()<6)
		{
			year = TimeUtils.currentYear();
			month = TimeUtils.currentMonth();
			result = false;
		}
		else
		{
			year = Integer.parseInt(yyyy_mm.substring(0,4));
			month = Integer.parseInt(yyyy_mm.substring(5));
		}
		survey.setScheduledStartTime(year, month, 1, 0);
		
		return result;
	}
}
