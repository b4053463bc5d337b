/*
 * Creates a Truth In Data record from four arguments and returns the long from add as the command
 * result. The time logged is the current time, and the analyst is the name of the user running the
 * command.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.CoreDataTypeEnum;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TruthInDataIssue;

public class TIDAdd extends WellalinSystemCommand
{

	@Override
	protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "tidadd";
		result.visibility = WellalinSystemCommand.CommandVisibility.experimental;
		result.isLongRunning = false;
		result.summaryInfo = "Adds a Truth In Data record";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		TruthInDataIssue issue = new TruthInDataIssue();
		// valueOf throws IllegalArgumentException for any name that is not a CoreDataTypeEnum
		// constant.
		issue.RecordType = CoreDataTypeEnum.valueOf(command.getParam(0));
		issue.DateLogged = TimeUtils.now(true);
		issue.Analyst = env.getUser().getName();
		issue.RecordId = command.getParam(1);
		// false is the default passed to getParamAsBoolean; in the help, false is the Private
		// choice.
		issue.isPublic = command.getParamAsBoolean(2,false);
		issue.IssueDescription = command.getParam(3);
		
		long value = super.getService().getPs().getPsTruthInData().add(issue);
		// The long from add is turned into the command's result string.
		return Long.toString(value);
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "recordtype,recordid,visibility,description");
		out.printHelpParameter("recordtype", ParamRequiredStatus.always, "The type of record", null, CoreDataTypeEnum.values());
		out.printHelpParameter("recordid", ParamRequiredStatus.notrequired, "The id of record");
		out.printHelpParameterAsBoolean("visibility", ParamRequiredStatus.always, "Whether this information should be public", "Public", "Private");
		out.printHelpParameter("description", ParamRequiredStatus.always, "Description of the issue");
	}

}
