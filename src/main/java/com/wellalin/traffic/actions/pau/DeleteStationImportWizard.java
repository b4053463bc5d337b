/*
 * Console command "stationiwdelete" that works on an import station wizard identified by the long
 * key in parameter 0. When parameter 1 gives a station id, only that station is removed from the
 * wizard. Without it, the whole wizard is deleted.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class DeleteStationImportWizard extends WellalinSystemCommand
{

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) 
	{
		result.since = 62;
		result.command = "stationiwdelete";
		result.summaryInfo = "Deletes from an import wizard";

		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception 
			{
		final long key = command.getParamAsLong(0);
		// A null default makes the station id optional, and whether it is null selects which
		// delete runs below.
		final String stationID = command.getParam(1, null);
		
		if(stationID != null)
		{
			super.getService().getImportStationWizard().deleteStation(env.getUser(), key, stationID);
		}
		else
		{
			super.getService().getImportStationWizard().deleteWizard(env.getUser(), key);
		}

		return "ok";
			}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) 
	{
		out.printCommandSyntax(getCommand(), "key,stationid");
	}
	
	

}
