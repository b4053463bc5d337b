/*
 * Console command that removes one traffic data file from the database by its numeric id and
 * returns that file's name. doPerform reads the id and an optional raw-file flag, then passes them
 * to the shared delete action obtained from the service, which performs the removal.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteFile;
import com.wellalin.traffic.common.TrafficDataFile;

public class UnloadFile extends WellalinSystemCommand {
	
	@Override 		
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "unloadfile";
		result.visibility = WellalinSystemCommand.CommandVisibility.ispublic;
		result.summaryInfo = "Unloads a file from the database by its id";
		result.returnValue = "File name";
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printreturnvalue;
	}	
	
	
	
	/**
	 * Perform the action.
	 * 
	 * @return The name of the unloaded file
	 */
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		
		// Get the parameters
		long fileid = command.getParamAsInt(0);
		// Defaults to false when the second parameter is omitted, so the raw file is kept unless
		// the caller asks otherwise, as in the help example with only the id.
		boolean deleteRawFile = command.getParamAsBoolean(1,false);
		
		// Work...
		
		boolean turnOffDatasource = true;
		// Both of these flags are fixed for this command; only the raw-file deletion is left to
		// the user.
		boolean removeRawTrafficData = true;
		
		_DeleteFile df = super.getService().getDeleteFile();
		TrafficDataFile tdf = df.doProcess(env.getUser(),fileid, removeRawTrafficData,turnOffDatasource, deleteRawFile, meter);
		
		return tdf.getName();
	}
	
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		
		out.printCommandSyntax(getCommand(),"fileid,deleterawfile");		
		out.printHelpParameter("fileid","File ID");
		out.printHelpParameter("deleterawfile",ParamRequiredStatus.notrequired,"Delete the raw file");
		out.printExample(getCommand() + " 4256", "Unloads file #4256", "Does not delete the raw file");
	}
	
	

}
