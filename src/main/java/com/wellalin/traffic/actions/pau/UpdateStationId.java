/*
 * Console command that changes a station's StationID after checking that the new id is free. The
 * old id is resolved to a station first. A lookup of the new id then decides the outcome: a
 * successful lookup means the id is taken and a message is returned. A WimnetException is treated
 * as the id being unused and triggers the rename through the site updater, using the station's
 * internal id.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._UpdateSite;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class UpdateStationId extends WellalinSystemCommand {
	
	@Override 		
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.since = 106300;
		result.command = "changestationid";
		result.summaryInfo = "Updates the stationid";
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printreturnvalue; 			
	}	
	
 
	/**
	 * Perform the action.
	 * 
	 * @return "ok", or a message if the new station id already exists
	 */
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		
		// Get the parameters
		
		_UpdateSite updater = new _UpdateSite();
		
		String oldStationid = command.getParam(0);
		String newStationid = command.getParam(1);
		
		// Looked up outside the try block, so any exception here propagates to the caller rather
		// than being taken as a sign that the new id is free.
		TrafficMonitoringStation tms = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, oldStationid, false);
		
		try {
			// Ideally this would throw a specific exception, but let's just expect one
			getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, newStationid, false);
			
			// Reaching this line means the new id already belongs to a station, so nothing is
			// renamed.
			return "Station " + newStationid + " exists";
			
		} catch (WimnetException e) {
			// The new station id is not in use yet
			updater.changeStationID(env.getUser(), tms.getId(), oldStationid, newStationid);
		}
		
		return "ok";
	}

	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"current_station_id,new_station_id");		
		out.printHelpParameter("current_station_id",ParamRequiredStatus.always,"The current StationID");
		out.printHelpParameter("new_station_id",ParamRequiredStatus.always,"The new StationID.  This must not already exist in Traffic Server");
		
		out.printExample(getCommand(), "001,001a", "Changes the StationID of station 001 to 001a","");
	}
	
	
}
