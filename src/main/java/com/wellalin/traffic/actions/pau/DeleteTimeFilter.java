/*
 * Console command "deletetimefilter" that deletes a time filter named by its description.
 * doPerform resolves the description to the filter group's internal name through PsTimeFilters. It
 * then passes that name and the calling user to _TimeFilterDelete.doProcessByName. The command is
 * flagged long-running and prints ok on completion.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._TimeFilterDelete;

public class DeleteTimeFilter extends WellalinSystemCommand
{
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "deletetimefilter";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo = "Delete a time filter";
		
		result.isLongRunning = true;
		
		result.printResultOnCompletion = CompletionPrintOperation.printok;

		result.returnValue = null;
		
		result.since = 87;
	}
	
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "description");
		out.printHelpParameter("description", ParamRequiredStatus.always, "Description of the time filter");
	}
	
	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception 
	{
		final String desc = command.getParam(0);
		// Users refer to the filter by description, but the delete action works by name, so this
		// lookup must succeed before anything is deleted.
		final String name = getService().getPs().getPsTimeFilters().getGroupByDescription(desc).getName();
		
		_TimeFilterDelete action = new _TimeFilterDelete();
		
		action.doProcessByName(env.getUser(), name);

		return null;
	}
	
}
