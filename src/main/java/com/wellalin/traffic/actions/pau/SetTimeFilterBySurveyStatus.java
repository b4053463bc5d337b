/*
 * Command that marks failed surveys of a project in a time filter. doPerform looks up the site
 * group by description, then the survey project named after that group, then the time filter group
 * by description. It keeps surveys whose office status is failure and that have at least one data
 * file, pairing each with its station and files. For each pair, setTimeFiltersForSurvey builds one
 * day rule per day the files span, then either adds the filter or updates the existing one over
 * the survey's time range.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsSurveySearchKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class SetTimeFilterBySurveyStatus extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "timefiltersurveys";
		result.visibility = WellalinSystemCommand.CommandVisibility.needsupport;
		result.summaryInfo = "Uses the survey status of Failed to set time filter entries";
		result.returnValue = "Number of surveys filtered";
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printreturnvalue;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(super.getCommand(),"projectid,timefilter,addoroverwrite");
		out.printHelpParameter("projectid", WellalinSystemCommand.ParamRequiredStatus.always, "The survey project id");
		out.printHelpParameter("timefilter", WellalinSystemCommand.ParamRequiredStatus.always, "The Time Filter to add entries to");
	    out.printHelpParameterAsBoolean("addoroverwrite", WellalinSystemCommand.ParamRequiredStatus.notrequired, "Add or overwrite", "the time Time Filter will be updated with the new values (default)", "the new values will replace the current.");		
		out.printExample(super.getCommand(),"2016 Volume,Volume,true","Set the volume Time Filter dates",null);
	}
	

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		int surveysFiltered = 0;

		SiteGroup sg = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(0));
		TrafficSurveyProject project = super.getService().getPs().getPsSurveySchedule().getProject(sg.getName());
		TimeFilterGroup timefilter = super.getService().getPs().getPsTimeFilters().getGroupByDescription(command.getParam(1));
		// The third parameter is optional and defaults to true, which sends the filter through
		// add; false sends it through update, limited to the survey's range and station.
		boolean addOrOverwrite = command.getParamAsBoolean(2, true);
		
		// Get the surveys
		TrafficSurveyList allsurveys = new TrafficSurveyList();
		super.getService().getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_PROJECTID, project.getSurveyProjectId(), allsurveys);
		ArrayList<SurveyStationFilesTuple> surveys = new ArrayList<>();
		for (TrafficSurvey ts : allsurveys) {
			// Only office-status failures are considered; other statuses are skipped without
			// loading their station or files.
			if (ts.getOfficeStatus() == TrafficSurveyStatus.STATUS_FAILURE) {
				SurveyStationFilesTuple s = new SurveyStationFilesTuple();
				s.survey = ts;
				s.station = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, ts.getStationId(), false);
				// setFiles also finds the earliest first time and the latest last time across the
				// files, and these later bound the day rules.
				s.setFiles(super.getService().getPs().getPsFileControl().getFilesBySurveyId(ts.getSurveyId()));
				// Failed surveys with no files are dropped, so every tuple reaching the rule loop
				// has real start and end times, and only these are counted in the returned total.
				if (s.files.size() > 0)
					surveys.add(s);
			}
		}	
				
		// Now set the time filter accordingly
		for (SurveyStationFilesTuple ts : surveys) {
			setTimeFiltersForSurvey(timefilter, ts, addOrOverwrite, env.getUser());
		}
		
		// Return number of surveys filtered
		return Integer.toString(surveys.size());
	}
	
	private static class SurveyStationFilesTuple {
		private TrafficSurvey survey;
		private TrafficMonitoringStation station;
		private TrafficDataFileList files;
		/**
		 * Sentinel values so that any file time replaces them in setFiles: the start only moves
		 * down and the end only moves up.
		 */
		private long startTime = Long.MAX_VALUE;
		private long endTime = Long.MIN_VALUE;
		
		public Date getFromTime() {
			return TimeUtils.newCalendar(startTime).getTime();
		}
		
		/**
		 * Returns a calendar one day after the last file time, because time filters treat the to
		 * value as the day after; update uses it as the end of the range.
		 */
		private GregorianCalendar getTo() {
			GregorianCalendar gcEnd = TimeUtils.newCalendar(endTime);
			// to in time filters means the day after
			gcEnd.add(GregorianCalendar.DAY_OF_MONTH, 1);
			return gcEnd;
		}
		
		public void setFiles(TrafficDataFileList fileList) {
			this.files = fileList;
			for (TrafficDataFile file : this.files) {
				if (file.getFirstTime() < this.startTime)
					this.startTime = file.getFirstTime();
				if (file.getLastTime() > this.endTime)
					this.endTime = file.getLastTime();
			}
		}
		
		/**
		 * Counts days from the first file time up to that day-after end, adding one when the first
		 * time is not in hour zero; e.g. a start at 14:00 adds a day, but a start at 00:30 does
		 * not, since only the hour is checked.
		 */
		private int getDaysDifference() {
			int result = TimeUtils.daysDifference(startTime, getTo().getTimeInMillis());
			// Plus the current day if our files are from partway through a day
			if (TimeUtils.getHour(startTime) != 0)
				result += 1;
			return result;
		}

	}

	/**
	 * Builds a new filter for the group, tied to the station id, holding one rule per day from the
	 * first file time, each labelled with the survey's office notes.
	 */
	private void setTimeFiltersForSurvey(TimeFilterGroup timefilter, SurveyStationFilesTuple ts, boolean addOrOverwrite, User user) throws Exception {
		TimeFilter tf = new TimeFilter(timefilter);
		tf.setObjectId(ts.station.getId());
		// Create the rules
		int daysDiff = ts.getDaysDifference();
		GregorianCalendar gc = TimeUtils.newCalendar(ts.startTime);
		// The calendar moves one day forward after each rule is added, keeping the first file's
		// time of day throughout.
		for ( int idx = 0; idx < daysDiff; idx++, gc.add(GregorianCalendar.DATE, 1)) {
			TimeFilterDayRule rule = new TimeFilterDayRule();
			rule.setDay(gc.getTimeInMillis(), 1);
			rule.setDescription(ts.survey.getOfficeNotes());
			tf.add(rule);
		}
		if (addOrOverwrite) {
			super.getService().getPs().getPsTimeFilters().add(user, tf);
		} else {
			// The update is scoped to the filter group name, the survey's from and to times, and
			// the station id as a string.
			super.getService().getPs().getPsTimeFilters().update(user, timefilter.getName(), tf, ts.getFromTime(), ts.getTo().getTime(), Integer.toString(ts.station.getId()));
		}
	}


	
}
