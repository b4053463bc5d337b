/*
 * Console command that stores a restore point for a station and returns the new restore id.
 * doPerform accepts only the object type "station" and resolves the station by its StationID. It
 * then passes the station, the calling user and the optional notes to the service's version
 * control, whose returned id becomes the command's printed result.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

/**
 * This command can be used to create a restore point for a station.
 * No attempt is made to block several hundred restore points from being created.
 */
public class VersionCreateRestorePoint extends WellalinSystemCommand {
	
	
	@Override 		
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.since = 76;
		result.shouldLog = false;
		result.command = "tsvnaddrestore";
		result.summaryInfo = "Create a restore point for a record";
		result.isLongRunning = false;
		result.visibility = CommandVisibility.needsupport;
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printreturnvalue;
		result.returnValue = "Restore ID";
	}	
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"objecttype,objectid,notes");		
		out.printHelpParameter("objecttype",ParamRequiredStatus.always,"Currently only accepts 'station'");
		out.printHelpParameter("objectid",ParamRequiredStatus.always,"The object ID. Eg a station ID");
		out.printHelpParameter("notes",ParamRequiredStatus.notrequired,"Notes about the version being stored");
		
		out.printExample(getCommand() + " station,001425", "Creates a new restore point for station 001425",null);		
	}
	

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		
		// Any object type other than the exact lower-case string "station" is reported through
		// throwException, together with the value that was given.
		if (!command.getParam(0).equals("station"))
			super.throwException("Object type not recognized",command.getParam(0));
		
		String stationID = command.getParam(1);
		// Notes are optional and become null when the third parameter is absent, as in the help
		// example "station,001425".
		String notes = command.getParam(2, null);
		
		TrafficMonitoringStation station = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
				
		long ID = super.getService().getVersionControl().createRestorePoint(env.getUser(), station, notes);
		
		return Long.toString(ID);
	}



}
