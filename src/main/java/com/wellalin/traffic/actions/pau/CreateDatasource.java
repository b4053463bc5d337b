/*
 * Implements "createds": it takes a description, a year and a decoder id, builds the source-folder
 * offset from the year and decoder, and creates the data source through _NewDS with the
 * description prefixed by the year. It returns null, so the completion print setting is left to
 * report success.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._NewDS;

public class CreateDatasource extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "createds";
		result.summaryInfo = "Creates a new data source";
		result.returnValue = null;
		result.isLongRunning = false;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		_NewDS nds = new _NewDS();
		String description = command.getParam(0);
		int year = command.getParamAsInt(1);
		String decoderId = command.getParam(2);
				
		// The source folder is not given by the user; it is derived from the year and decoder id
		// alone.
		TrafficServerDirectoryOffset tsdl = TrafficServerDirectoryOffset.createAsOffset(year, decoderId);

		// The stored description puts the year in front, e.g. "Metrocount VBV" with 2012 is saved
		// as "2012 Metrocount VBV".
		nds.doProcess(null, env.getUser(), null, null, null, null, null, year + " " + description, year, null, 0, 0,
				decoderId, null, tsdl, null, null, null, 0, false, null, null, false, false, false, false, false, true,
				false, false, false, null, false, true, true);
		return null;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"description,year,decoder");
		out.printHelpParameter("description", ParamRequiredStatus.always, "A description for the datasource");
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year of the datasource");
		out.printHelpParameter("decoder", ParamRequiredStatus.always, "The decoder to use");
		
		out.printExample(getCommand() + " Metrocount VBV,2012,metro_text", "Creates a new datasource called '2012 Metrocount VBV'", null);
	}

	
}
