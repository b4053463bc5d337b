/*
 * Implements the surveychangestate command, which changes one field of one survey. doPerform reads
 * the survey ID, the field name and the new value. It passes the value through assertNotIllegal,
 * which refuses the id field and turns a starttime date string into epoch milliseconds via
 * parseDateTime. It then hands a one-element ID list to the survey schedule's bulk update. The
 * help output lists every field by name with its localized label, built by getFieldDocs.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurveyFieldAlarm;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SurveyChangeState extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "surveychangestate";
		result.visibility = CommandVisibility.needsupport;	
		result.summaryInfo = "Changes a property of a short term survey";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.returnValue = null;
		result.shouldLog=false;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env,
			MonitorDisplay consoleOut, WimnetProgressMeter meter)
					throws Exception {

		//The survey ID that has to be altered
		int surveyId = command.getParamAsInt(0);

		//The field of the survey that has to be altered
		TrafficSurveyFieldEnum field = TrafficSurveyFieldEnum.valueOf(command.getParam(1));

		// The third parameter defaults to null when absent. For starttime the text is replaced by
		// the millisecond count written as a decimal string.
		String value = assertNotIllegal(field, command.getParam(2,null));

		// updateSurveys takes a list, so the single ID is wrapped in one.
		ArrayList<Integer> surveyIds = new ArrayList<Integer>();
		surveyIds.add(surveyId);

		List<Exception> errors = super.getService().getPs().getPsSurveySchedule().updateSurveys(env.getUser(),surveyIds, field, value);
		// The caller sees only the number of failures returned by the update, for example "0
		// errors", not their messages.
		return errors.size()+" errors";

	}

	private String assertNotIllegal(TrafficSurveyFieldEnum field, String input) throws Exception {

		// The id field is refused through throwException, so this command can't be used to change
		// a survey's identity.
		if (field==TrafficSurveyFieldEnum.id) {
			super.throwException("Cannot change this field "+field);
		}

		// Only date fields are rewritten. Every other field passes through as the raw text given
		// on the command line.
		if (isDate(field))
			return Long.toString(parseDateTime(input));

		return input;
	}

	/**
	 * Parses a string "yyyy/MM/dd HH:mm:ss" to a long. The time is optional.
	 */
	public static long parseDateTime(String input) throws ParseException {

		// The pattern grows with the input: "2019/07/01" uses just the date, "2019/07/01 10" adds
		// " HH", and "2019/07/01 10:30:00" adds " HH:mm:ss" because a colon appears after the
		// space.
		String dateFormat = "yyyy/MM/dd";

		//set the format to include the time if the given string contains it
		int breakSpace = input.indexOf( ' ' );
		// A space at index 0 is not taken as a date-time separator, since the check is strictly
		// greater than zero.
		if (breakSpace>0) {
			if (input.indexOf( ':',breakSpace)>0) {
				dateFormat += " HH:mm:ss";		
			} else {
				dateFormat += " HH";		
			}
		}

		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(dateFormat);
		// Input that doesn't match the chosen pattern raises ParseException, which propagates out
		// of doPerform.
		return sdf.parse(input).getTime();
	}


	private boolean isDate(TrafficSurveyFieldEnum field) {
		// starttime is the only field treated as a date.
		if (field==TrafficSurveyFieldEnum.starttime) {
			return true;
		} else return false;
	}



	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {

		String[][] fieldDocs = getFieldDocs(user);

		out.printCommandSyntax(getCommand(),"surveyid,fieldtype,newvalue");
		
		out.printHelpParameter("surveyid", ParamRequiredStatus.always, "Survey ID");	
		out.printHelpParameter("fieldtype", ParamRequiredStatus.always, "Field to update", fieldDocs[0], fieldDocs[1]);	
		out.printHelpParameter("newvalue", ParamRequiredStatus.always, "The new value to give the survey record");	
		out.printHelpParameterAsProperties(TrafficSurveyFieldEnum.alarm.name(), ParamRequiredStatus.depends, "Available values for the alarm code",
				 TrafficSurveyFieldAlarm.values());
	
		out.printExample(getCommand(), "1097,"+TrafficSurveyFieldEnum.starttime+",2019/07/01", "Set the starting time of survey 1097 to July 1, 2019", null);
		out.printExample(getCommand(), "1759,"+TrafficSurveyFieldEnum.coordinatef+",-37.936;145.4396", "Set the coordinate where the counter was actually placed in the field", null);
		out.printExample(getCommand(), "2099,"+TrafficSurveyFieldEnum.status+",1", "Set the office status of survey 2099 to approved", null);
	}
	
	/**
	 * Returns two parallel rows sized to the field count. Row 0 holds each enum constant's name
	 * and row 1 its label in the user's language, at the same index.
	 */
	public String[][] getFieldDocs(User user) {
		TrafficSurveyFieldEnum[] fields = TrafficSurveyFieldEnum.values();
		String[][] result = new String[2][fields.length];
		for(int i=0;i<fields.length;i++) {
			result[0][i] = fields[i].name();
			result[1][i] = LanguageLabel.getMessage(fields[i], user);
		}
		return result;
	}
	



}
