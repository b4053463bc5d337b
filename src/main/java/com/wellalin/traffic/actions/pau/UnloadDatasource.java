package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteFile;
import com.wellalin.traffic.common.TrafficDataFileList;

/**
 * Unloads all files of a data source from the database.
 *
 */
public class UnloadDatasource extends WellalinSystemCommand {
	
	@Override 		
	public void initInfo(WellalinSystemCommandInfo result) {
		// This string is what getCommand() returns in the help output below.
		result.command = "unloadds";
		result.visibility = WellalinSystemCommand.CommandVisibility.ispublic;
		result.summaryInfo = "Unloads all files from a data source";
		result.returnValue = "Number of files removed from database";
		
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printreturnvalue;
	}	
	
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"dsname,year");		
		out.printHelpParameter("dsname",ParamRequiredStatus.always,"The name of the data source");
		out.printHelpParameter("year",ParamRequiredStatus.notrequired,"The year of files to unload");
	}
	
	
 
	/**
	 * Perform the action.
	 * 
	 * @return The number of files removed from the database
	 */
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		
		// Get the parameters
		
		String dsname = command.getParam(0);
		// The year defaults to 0 when absent, and that 0 is passed straight through to deleteFiles
		// as the year filter.
		int filterForYearStart = command.getParam(1,0);
		
		// Work...
		
		int result = unloadFilesFromDatasource(dsname, filterForYearStart, meter);
		
		return Integer.toString(result);
	}
	

	
	/**
	 * Removes the files of a data source from the database.  The raw files are kept.
	 */
	private int unloadFilesFromDatasource(String dsname, int filterForYearStart, WimnetProgressMeter meter) throws Exception {
		// Lists every file of the data source by its id before anything is removed.
		TrafficDataFileList files = getService().getPs().getPsFileControl().getFilesByDatasource(dsname, false, false, meter);

		// Keeps the many per-file progress updates of the bulk delete out of the meter's history.
		meter.setAddProgressUpdatesToHistory(false);
		
		_DeleteFile df = super.getService().getDeleteFile();
		
		// Raw files are never deleted by this command
		
		boolean deleteRawFile = false;
		// The year filter and the fixed false for deleteRawFile go to deleteFiles; the returned
		// count is what the command reports.
		int numberDeletedFromDB = df.deleteFiles(files.getIds(),filterForYearStart,true,deleteRawFile,meter.getUser(),meter);
		
		// Now if there were any files that actually had their status set to failed to load, but didn't exist in the database,
		// this would not have been removed from the database's failed to load list.
		
		getService().getDataloader().resetFailToLoad(dsname, meter);
		
		// The count covers database removals only; the fail-to-load reset above adds nothing to
		// it.
		return numberDeletedFromDB;
	}
	

}
