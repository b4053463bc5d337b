/*
 * Asks the standard site group persistence layer to rebuild the arc station group cache and
 * returns the number of edits it reports, as text.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.ps.StandardPsSiteGroup;

public class RebuildArcSiteGroupList extends WellalinSystemCommand {
	
	@Override
	public void initInfo(WellalinSystemCommandInfo result) 
	{
		result.command = "rebuildarcstationgroups";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Rebuilds the arc station group cache in the sites table from the sites_sitegroup table";
		result.returnValue = "Number of edits";
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		
		// The cast requires the configured site group store to be a StandardPsSiteGroup; any other
		// implementation fails here with a ClassCastException before anything is changed.
		StandardPsSiteGroup psGroup = (StandardPsSiteGroup)super.getService().getPs().getPsSitegroup();
		
		// The user comes from the command's own environment rather than the env argument, and the
		// returned count is printed on completion as set in initInfo.
		int result = psGroup.rebuildArcStationList(command.getEnv().getUser(), meter);
		return Integer.toString(result);
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(super.getCommand(), null);
	}

}
