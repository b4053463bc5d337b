/*
 * Removes one Truth In Data record by its numeric ID and returns null, so completion prints ok as
 * set in initInfo.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class TIDDelete extends WellalinSystemCommand
{

	@Override
	protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "tiddelete";
		result.visibility = WellalinSystemCommand.CommandVisibility.experimental;
		result.isLongRunning = false;
		result.summaryInfo = "Deletes a Truth In Data record";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		// The argument is parsed with getParamAsLong, matching the long that tidadd returns.
		super.getService().getPs().getPsTruthInData().remove(command.getParamAsLong(0));
		return null;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "id");
		out.printHelpParameter("id", ParamRequiredStatus.always, "The id of truth in data record (given by the database when it was entered)");
	}
}
