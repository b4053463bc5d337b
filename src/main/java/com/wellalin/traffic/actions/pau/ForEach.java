/*
 * Defines the experimental "foreach" command, marked long-running and returning "Iterations". Its
 * help text describes running a PAU command once for each location of a station or each station of
 * a group.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class ForEach extends WellalinSystemCommand {

	public ForEach() {
	}
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "foreach";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Executes a for loop on a set of objects";
		result.returnValue = "Iterations";
		result.isLongRunning = true;
		result.shouldLog = false;
	}

	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, final WimnetProgressMeter meter) throws Exception {


		return null;
	}

	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "objecttype,objectid,paucommand");
		// The two keys are paired by index with the meanings in optionKeyMeanings, so both arrays
		// must keep the same order and length.
		String[] optionKeys = {"location", "station"};
		String[] optionKeyMeanings = 
			   {"Iterate on each location in the station given by the objectid",
				"Iterate on each station in a station group given by the objectid"};
		out.printHelpParameter("objecttype", ParamRequiredStatus.always, "The type of object to iterate over", optionKeys, optionKeyMeanings);
		out.printHelpParameter("objectid", ParamRequiredStatus.always, "The id of the object, which depends on the objecttype parameter");
		out.printHelpParameter("paucommand", ParamRequiredStatus.always, "The PAU command to execute");


		// %FE_L_ID%, %FE_S_ID% and %FE_L_DIR% are variables set on each pass, so the called
		// command receives the current location id, station id and direction.
		out.printExample(getCommand() + " location,hp-800,setstationprop location,%FE_L_ID%,clientid=%FE_S_ID%-%FE_L_DIR%", 
				"Iterates each location in the station 'hp-800', and calls the 'setstationprop' function",
				"The system variables for a station and location are set during each iteration, which can be used as parameters in the called function");

	}

}
