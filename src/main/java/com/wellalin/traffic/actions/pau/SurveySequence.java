/*
 * Assigns an ordered run of surveys in one project to a field tech for one day. doPerform parses
 * the arguments into a SurveySequenceParams and resolves the project's site group by its
 * description. It loads every survey in that project and hands the list to setSurveys, which
 * splits it into surveys to clear and surveys to assign. It then clears fieldtech and sequenceid
 * on the first list and numbers the second list 1, 2, 3… in station order, with each survey's
 * starttime set to the date. Finally it writes the tech onto the whole second list. Station IDs
 * and the date must be filled in before setSurveys runs, because it reads both.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.ps.PsSurveySearchKey;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.List;

public class SurveySequence extends WellalinSystemCommand
{

	@Override
	public void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "surveysequence";
		result.visibility = WellalinSystemCommand.CommandVisibility.ispublic;
		result.summaryInfo = "Assigns a sequence of surveys to a field technician";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.since = 93;
		result.shouldLog = true;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "projectname,fieldtech,date,stationid1,stationid2,...");
		out.printHelpParameter("projectname", ParamRequiredStatus.always, "The survey project name");
		out.printHelpParameter("fieldtech", ParamRequiredStatus.always, "The name of the field tech of vehicle");
		out.printHelpParameter("date", ParamRequiredStatus.always, "The date as yyyy-MM-dd");
		out.printHelpParameter("stationid1", ParamRequiredStatus.always, "The first station in the project (must exist)");
		out.printHelpParameter("stationid2", ParamRequiredStatus.depends, "The second station in the project - and so on");
		
		out.printExample(getCommand(), "2021 Eastern Region,ABC013,2021-08-12,019-35255,019-35238,019-00141", "Assigns a sequence of three surveys on 2021-08-12 to field tech ABC013", null);
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		SurveySequenceParams params = new SurveySequenceParams();
		
		params.projectName = command.getParam(0);
		params.fieldTech = command.getParam(1);
		
		
		// ParseException on a malformed date is thrown here, before anything is changed. The
		// millisecond value is later compared with trimDay of each survey's start time, so the two
		// must describe the same day boundary for earlier sequences to be found.
		params.date = TimeUtils.simpleDateFormat("yyyy-MM-dd").parse(command.getParam(2)).getTime();
		
		// Every argument from index 3 onward is a station. A repeated station throws here, before
		// any update. With exactly three arguments nothing is assigned, but the tech's existing
		// sequence for that day is still cleared.
		for(int i=3; i<command.numberOfParams(); i++)
		{	
			params.addStationID(command.getParam(i));	
		}
		
		
		// The command takes the project's description, not its name; group.getName() is the key
		// used for all schedule lookups below.
		SiteGroup group = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(params.projectName);
		params.project = super.getService().getPs().getPsSurveySchedule().getProject(group.getName());
		
		TrafficSurveyList surveys = new TrafficSurveyList();
		super.getService().getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_PROJECTID, group.getName(), surveys);
		
		params.setSurveys(surveys);
		
		// Clearing must come before assigning. A survey that was in the old sequence and is also
		// in the new one would otherwise lose its new tech and sequence number.
		super.getService().getPs().getPsSurveySchedule().updateSurveys(meter.getUser(), params.surveysToClear, TrafficSurveyFieldEnum.fieldtech, null);
		super.getService().getPs().getPsSurveySchedule().updateSurveys(meter.getUser(), params.surveysToClear, TrafficSurveyFieldEnum.sequenceid, null);
		
		int sequenceID=1;
		

		
		// Surveys are updated one at a time because each one gets a different sequence number. For
		// example, stations 019-35255, 019-35238 and 019-00141 receive 1, 2 and 3.
		for(Integer svyID : params.surveysToAssign)
		{
			ArrayList<Integer> surveyIds = new ArrayList<Integer>();
			surveyIds.add(svyID);
			
			super.getService().getPs().getPsSurveySchedule().updateSurveys(meter.getUser(), surveyIds, TrafficSurveyFieldEnum.sequenceid, Integer.toString(sequenceID));
			
			// The start time becomes the parsed day value itself, so no time of day is kept.
			super.getService().getPs().getPsSurveySchedule().updateSurveys(meter.getUser(), surveyIds, TrafficSurveyFieldEnum.starttime, Long.toString(params.date));
			sequenceID++;
		}
		
		// The tech value is the same for every survey, so one batch call covers the whole list.
		super.getService().getPs().getPsSurveySchedule().updateSurveys(meter.getUser(), params.surveysToAssign, TrafficSurveyFieldEnum.fieldtech, params.fieldTech);
		
		return null;
	}
	
	
	/**
	 * Holds the parsed arguments and the two survey ID lists that setSurveys derives from them.
	 */
	class SurveySequenceParams
	{
		String projectName;
		String fieldTech;
		long date;
		final List<String> stationIDs = new ArrayList<>();

		private void setSurveys(TrafficSurveyList s) throws Exception
		{
			for(TrafficSurvey ts : s)
			{
				// A survey counts as part of the tech's existing sequence when it is scheduled on
				// the same day, has a sequence ID above zero, and has this tech as its install
				// tech. Calling equals on fieldTech keeps a null tech_install from throwing.
				if(RawFmtUtils.trimDay(ts.getScheduledStartTime()).getTimeInMillis()==date && ts.getSequenceId()>0 && fieldTech.equals(ts.field.tech_install))
				{
					surveysToClear.add(ts.getSurveyId());
				}
			}
			
			for(String stationID : stationIDs)
			{
				// Each station must match exactly one survey in the project; zero or several
				// matches throw. Since this runs before any update, a bad station leaves the
				// schedule untouched.
				TrafficSurveyList surveysWithStation = s.select(TrafficSurveyFieldEnum.stationid, stationID);
				if(surveysWithStation.size()==0) throw new Exception("Station not found in project: " + stationID);
				if(surveysWithStation.size()>1) throw new Exception("More than one station found in project: " + stationID);
				surveysToAssign.add(surveysWithStation.getSurvey(0).getSurveyId());
			}
		}
		
		public void addStationID(String param) throws Exception
		{
			// A duplicate would otherwise give one survey two sequence numbers, and the later one
			// would win.
			if(stationIDs.contains(param)) throw new Exception("Station already in list: " + param);
			stationIDs.add(param);		
		}
		
		/**
		 * Both lists are filled only by setSurveys. surveysToAssign follows the order of
		 * stationIDs, and that order decides the sequence numbers.
		 */
		public final List<Integer> surveysToClear = new ArrayList<>();
		public final List<Integer> surveysToAssign = new ArrayList<>();

		private TrafficSurveyProject project;
	}




}
