/*
 * Implements the "movedsfile" command, which resolves the origin and destination data sources by
 * description and asks the origin to move the raw file at the given offset to the destination. The
 * boolean outcome is returned as "true" or "false" and printed as the return value.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataSource;

/**
 * 
 * Move a file from one datasource to another
 * 
 *
 */
public class MoveDSFile extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "movedsfile";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Moves a file from one datasource to another";
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}
	
	
	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		// Parameter 0 is the origin and parameter 1 the destination, both matched by description
		// through the data loader.
		DataSource dsOrigin = super.getService().getDataloader().getDataSourceFromDescription(command.getParam(0));
		DataSource dsDest = super.getService().getDataloader().getDataSourceFromDescription(command.getParam(1));
		// The offset stays a string and is passed unchanged to moveRawFile.
		String fileOffset = command.getParam(2);
		
		boolean result = dsOrigin.moveRawFile(fileOffset, dsDest);
		
		// Boolean.toString yields "true" or "false", which printreturnvalue shows on completion.
		return Boolean.toString(result);
	}

	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "dsorigin,dsdest,file");
		
		out.printHelpParameter("dsorigin", ParamRequiredStatus.always, "The description of the origin data source");
		out.printHelpParameter("dsdest", ParamRequiredStatus.always, "The description of the destination data source");
		out.printHelpParameter("file", ParamRequiredStatus.always, "The offset of the file");
	}
}
