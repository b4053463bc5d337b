/*
 * Implements "virtualtophysical": the site service turns the given station into a physical one and
 * returns its logging positions. Each position's publications are then moved to that station ID,
 * with a flag that chooses whether existing lane-level statistics are removed first.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;

public class CreatePhysicalStationByJoining extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "virtualtophysical";
		result.summaryInfo = "Turns a virtual station into a physical station";
		result.since=51;
		result.visibility=CommandVisibility.experimental;
		result.returnValue = null;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		String stationID = command.getParam(0);
		// The second parameter is optional; true is passed as the fallback, matching the default
		// given in the help text.
		boolean deleteExisting = command.getParamAsBoolean(1, true);
		LoggingPositionList lps = getService().getPs().getPsSite().makeStationPhysical(env.getUser(), stationID);
		// Publications are moved one logging position at a time, after the station has been made
		// physical.
		for (LoggingPosition lp : lps) {
			getService().getPs().getPsPublications().modifyLocationSite(env.getUser(), lp.getId(), stationID, deleteExisting);
		}
		return null;
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"stationid,deleteexistingpubs");
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "The station ID of a virtual station");
		out.printHelpParameter("deleteexistingpubs", ParamRequiredStatus.notrequired, "Whether to first check and remove any pre-existing lane level annual statistics. Default is true.");
	}


	

}
