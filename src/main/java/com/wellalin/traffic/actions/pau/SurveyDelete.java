/*
 * Implements the surveydelete command, which deletes a contiguous range of survey IDs. doPerform
 * expands the inclusive range into an explicit ID list and caps its size at MAX_COUNT. It then
 * passes the list, with the progress meter, to _SurveyDelete.deleteList.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._SurveyDelete;

import java.util.ArrayList;

public class SurveyDelete extends WellalinSystemCommand {

	private int MAX_COUNT = 3000;

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "surveydelete";
		result.visibility = CommandVisibility.ispublic;	
		result.summaryInfo = "Deletes a range of surveys";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.since = 60;
		result.shouldLog=true;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env,
			MonitorDisplay consoleOut, WimnetProgressMeter meter)
					throws Exception {

		int fromsurveyid = command.getParamAsInt(0);
		// Without a second parameter the range is just the first ID, so one survey is deleted.
		int tosurveyid = command.getParam(1,fromsurveyid);

		// The range is inclusive, so 1 to 1500 gives 1500 IDs. If tosurveyid is below
		// fromsurveyid, the count is zero or negative and the loop below builds an empty list.
		int numberToDelete = tosurveyid-fromsurveyid+1;

		// A range of 1 to 3001 (3001 IDs) goes to throwException, while exactly 3000 IDs passes.
		if (numberToDelete>MAX_COUNT) {
			super.throwException("Number of surveys to delete is greater than "+MAX_COUNT,numberToDelete);
		}

		ArrayList<Integer> surveyIds = new ArrayList<Integer>();
		for (int i=0;i<numberToDelete; i++) {
			surveyIds.add(fromsurveyid+i);
		}

		_SurveyDelete delete = new _SurveyDelete();
		delete.deleteList(env.getUser(),surveyIds, meter);

		return null;

	}


	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {

		out.printCommandSyntax(getCommand(),"fromsurveyid,tosurveyid");

		out.printHelpParameter("fromsurveyid", ParamRequiredStatus.always, "The first survey ID in the range");	
		out.printHelpParameter("tosurveyid", ParamRequiredStatus.notrequired, "The last survey ID in the range. You cannot delete more than "+MAX_COUNT);	

		out.printExample(getCommand(), "23146", "Delete survey with ID 23146",null);
		out.printExample(getCommand(), "1,1500", "Delete surveys with IDs between 1 and 1500",null);

	}



}
