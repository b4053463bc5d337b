/*
 * Writes one field, with one value, onto every survey of a project named by its description.
 * SurveyFieldType maps the user's field word to a TrafficSurveyFieldEnum and supplies the help
 * text. doPerform loads the project's surveys and switches on that field. projectid turns the
 * value into a project's survey project ID; status goes through updateSurveysStatus; hours also
 * recomputes each survey's retrieve time; every other field writes the raw string. Update failures
 * come back as lists of exceptions. The command throws only when every survey failed, and it
 * always returns the total number of surveys.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.ps.PsSurveySearchKey;

import java.util.List;

public class SurveyUpdateSetProperty extends WellalinSystemCommand
{
	public enum SurveyFieldType implements NameDescriptionInterface
	{
		/**
		 * The third argument is read with getParamAsInt for this field, so it must be numeric.
		 */
		status(TrafficSurveyFieldEnum.status, "The numeric status code of the survey", "0 = Waiting, 1 = Ok, 2 = Failed"),
		datatype(TrafficSurveyFieldEnum.datatype, "The type of survey", "Must be a valid value: volume, class, speed, wim, volumesp, classsp, speedsp, wimsp, intsn"),
		projectid(TrafficSurveyFieldEnum.projectid, "The project ID", "This must be a valid project value"),
		fieldtech(TrafficSurveyFieldEnum.fieldtech, "Field technician username", "A text value"),
		hours(TrafficSurveyFieldEnum.hours, "Survey duration", "Enter number of hours"),
		price(TrafficSurveyFieldEnum.price, "Price of survey", "Enter value in dollars"),
		;
		
		private String desc;
		private String details;
		private TrafficSurveyFieldEnum field;
		
		SurveyFieldType(TrafficSurveyFieldEnum field, String ds, String de)
		{
			this.field = field;
			this.desc = ds;
			this.details = de;
		}

		@Override
		public String getId()
		{
			return name();
		}
		
		@Override
		public String getDescription()
		{
			// Joins the two texts, for example "Price of survey. Enter value in dollars".
			return desc + ". " + details;
		}
	}
	
	@Override
	public void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "surveyupdatesetprop";
		result.visibility = WellalinSystemCommand.CommandVisibility.needsupport;
		result.summaryInfo = "Changes one property of each record in a short term survey project";
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.since = 59;
		result.returnValue = "Number of survey records";
		result.shouldLog = true;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		PsSurveySchedule ps = super.getService().getPs().getPsSurveySchedule();
		
		String projectDesc = command.getParam(0);
		SiteGroup projectGroup = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(projectDesc);
		SurveyFieldType ft = SurveyFieldType.valueOf(command.getParam(1));
		
		TrafficSurveyList surveys = new TrafficSurveyList();
		// The project's site group name is the key for the survey search, not the description the
		// user typed.
		ps.getSurveys(PsSurveySearchKey.BY_PROJECTID, projectGroup.getName(), surveys);
		
		meter.setAddProgressUpdatesToHistory(false);
		
		// The switch is on the wrapped TrafficSurveyFieldEnum, so datatype, fieldtech and price
		// all fall through to default.
		switch(ft.field)
		{
			case projectid:
				// The argument is resolved to a project, and what gets stored is that project's
				// getSurveyProjectId, not the text the user typed.
				TrafficSurveyProject project = ps.getProject(command.getParam(2));
				
				List<Integer> surveyIDs = surveys.toSurveyIds();
				
				// Without this guard, an empty project would give errors.size() == 0 ==
				// surveyIDs.size(), and errors.get(0) would throw IndexOutOfBoundsException. The
				// other branches avoid this with their !isEmpty checks.
				if(surveyIDs.size() > 0)
				{
					List<Exception> errors = ps.updateSurveys(env.getUser(), surveys.toSurveyIds(), TrafficSurveyFieldEnum.projectid, project.getSurveyProjectId());
					// only fail when every survey failed to update
					if(errors.size() == surveyIDs.size())
					{
						// Note: updateSurveys returns a list of exceptions instead of throwing an exception.
						throw errors.get(0);
					}
				}
				break;
			case status:
				// call updateSurveysStatus to handle status change
				TrafficSurveyStatus status = TrafficSurveyStatus.fromId(command.getParamAsInt(2));
				ps.updateSurveysStatus(env.getUser(), surveys.toSurveyIds(), status);
				break;
			case hours:
				List<Exception> hoursErrors = ps.updateSurveys(env.getUser(), surveys.toSurveyIds(), ft.field, command.getParam(2));
				// only fail when every survey failed to update
				if(!hoursErrors.isEmpty() && hoursErrors.size() == surveys.size())
				{
					throw hoursErrors.get(0);
				}

				// need to update expected retrieve time
				for (TrafficSurvey survey: surveys)
				{
					ps.recomputeScheduledRetrieveTime(env.getUser(), survey.getSurveyId());
				}
				break;
			default:
				List<Exception> errors = ps.updateSurveys(env.getUser(), surveys.toSurveyIds(), ft.field, command.getParam(2));
				// only fail when every survey failed to update
				if(!errors.isEmpty() && errors.size() == surveys.size())
				{
					throw errors.get(0);
				}
				
				break;
				
		}

		// This is the number of surveys found in the project, not the number actually changed.
		return Integer.toString(surveys.size());
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "projectname,fieldtype,newvalue");
		out.printHelpParameter("projectname", ParamRequiredStatus.always, "The name of the project containing the survey records to change");
		out.printHelpParameter("fieldtype", ParamRequiredStatus.always, "Field to update", null, SurveyFieldType.values());
		out.printHelpParameter("newvalue", ParamRequiredStatus.always, "The new value to give each survey record");
		
		out.printExample(getCommand(), "2017 Class Count," + SurveyFieldType.datatype.getId() +",class", "Set the survey type for all surveys in project '2013 Class Count' to 'class'", null);
	}
}
