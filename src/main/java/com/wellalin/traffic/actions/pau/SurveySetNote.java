/*
 * Sets or deletes one of three kinds of note on a single survey. The notetype argument picks a
 * NoteTypeEnum constant, and doPerform calls that constant's set or delete. The note text "DELETE"
 * chooses delete. The office note is written to the survey's notes field through updateSurveys.
 * Start and end notes go through setFieldNote and deleteFieldNote, with the boolean true for start
 * and false for end.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.ps.PsSurveySchedule;

import java.util.ArrayList;
import java.util.Collection;

public class SurveySetNote extends WellalinSystemCommand
{

	@Override
	public void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "surveysetnote";
		result.visibility = WellalinSystemCommand.CommandVisibility.experimental;
		result.summaryInfo = "Set field notes for a survey";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.since = 90;
		result.shouldLog = true;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "surveyid,notetype,note");
		out.printHelpParameter("surveyid", ParamRequiredStatus.always, "The survey ID");
		out.printHelpParameter("notetype", ParamRequiredStatus.always, "The note type", null, NoteTypeEnum.values());
		out.printHelpParameter("note", ParamRequiredStatus.always, "The note");
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		int surveyID = command.getParamAsInt(0);
		// valueOf is case-sensitive and throws IllegalArgumentException for anything other than
		// office, start or end.
		NoteTypeEnum noteType = NoteTypeEnum.valueOf(command.getParam(1));
		String note = command.getParam(2);
		
		// The match is exact and case-sensitive, so a note can never be stored with the literal
		// text DELETE, while "delete" is stored as an ordinary note.
		if(note.equals("DELETE"))
		{
			noteType.delete(env.getUser(), super.getService().getPs().getPsSurveySchedule(), surveyID);
		}
		else
		{
			noteType.set(env.getUser(), super.getService().getPs().getPsSurveySchedule(), surveyID, note);
		}
		
		return null;
	}

	
	
	/**
	 * The constants also serve as the allowed values shown in the help, through
	 * NameDescriptionInterface. Each constant must supply both set and delete.
	 */
	enum NoteTypeEnum implements NameDescriptionInterface
	{
		office
		{
			@Override 
			public void set(User user, PsSurveySchedule ps, int surveyID, String value) throws Exception
			{
				// The lookup throws for a missing survey, which updateSurveys would skip silently.
				ps.getSurvey(surveyID);
				ArrayList<Integer> surveyIds = new ArrayList<Integer>();
				surveyIds.add(surveyID);
				// Failures come back as a collection instead of being thrown. Any non-empty result
				// is turned into an exception that lists them.
				Collection<?> errors = ps.updateSurveys(user, surveyIds, TrafficSurveyFieldEnum.notes, value);
				if(errors != null && !errors.isEmpty())
				{
					throw new Exception("Unable to set note for survey " + surveyID + ": " + errors);
				}
			}

			@Override
			public void delete(User user, PsSurveySchedule ps, int surveyID) throws Exception 
			{
			}
		},
		
		
		start
		{
			@Override 
			public void set(User user, PsSurveySchedule ps, int surveyID, String value) throws Exception
			{
				// true selects the start note of the survey.
				ps.setFieldNote(user, surveyID, true, value);
			}

			@Override
			public void delete(User user, PsSurveySchedule ps, int surveyID) throws Exception
			{
				ps.deleteFieldNote(user, surveyID, true);
			}

		},
		end
		{
			@Override 
			public void set(User user, PsSurveySchedule ps, int surveyID, String value) throws Exception
			{
				// false selects the end note, the counterpart of start.
				ps.setFieldNote(user, surveyID, false, value);
			}

			@Override
			public void delete(User user, PsSurveySchedule ps, int surveyID) throws Exception
			{
				ps.deleteFieldNote(user, surveyID, false);
			}

		};

		@Override
		public String getId()
		{
			// Both the ID and the description are the constant name, so the help shows office,
			// start and end exactly as they must be typed.
			return name();
		}

		@Override
		public String getDescription()
		{
			return name();
		}
		
		public abstract void set(User user, PsSurveySchedule ps, int surveyID, String value) throws Exception;
		public abstract void delete(User user, PsSurveySchedule ps, int surveyID) throws Exception;
	}


}
