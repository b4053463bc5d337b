/*
 * A deprecated, experimental command whose first parameter picks one of three station maintenance
 * jobs: recomputing each station's region field, updating stations from files in a directory, or
 * importing station XML files from a directory. The first two cast the site service to
 * StandardPsSite and call its methods; the import passes each file through SitesUpload. Any other
 * first parameter does nothing and still returns null.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.upload.SitesUpload;
import com.wellalin.traffic.ps.StandardPsSite;

import java.io.File;

public class SetStationRegion  extends WellalinSystemCommand {
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "setstationdata";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Updates station region information - DEPRECATED";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	public void printHelpUsage(User user, MonitorDisplay out) {
		out.println("This command has three forms:");

		out.printCommandSyntax(getCommand(), "region");
		out.println("If 'region' is selected, sets the station region field in each station to refer to a regional station group");

		out.printCommandSyntax(getCommand(), "updatefile,directory");
		out.println("If 'updatefile' is selected, updates station information based on station data found in the specified directory");

		out.printCommandSyntax(getCommand(), "importfile,directory");
		out.println("If 'importfile' is selected, imports station information based on station data found in the specified directory");

	}

	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		if (command.getParam(0).equals("region")) {
			updateRegionField(env.getUser(), consoleOut, meter);
		} else if (command.getParam(0).equals("updatefile")) {
			File dir = new File(command.getParam(1));
			updateFromDir(dir, env.getUser(), meter);
		} else if (command.getParam(0).equals("importfile")) {
			File dir = new File(command.getParam(1));
			// The largest int is passed as the error limit given to the import.
			int numberOfErrorsBeforeFailure = Integer.MAX_VALUE;
			importFromDir(dir, env.getUser(), numberOfErrorsBeforeFailure, meter);
		}
		
		return null;
	}

	/**
	 * Prints the number returned by the region update on the console.
	 */
	private void updateRegionField(User user, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		StandardPsSite ps = (StandardPsSite) super.getService().getPs().getPsSite();
		consoleOut.println(Integer.toString(ps._updateStationRegions(user, meter)));
	}

	private void updateFromDir(File dir, User user, WimnetProgressMeter meter) throws Exception {
		StandardPsSite ps = (StandardPsSite) super.getService().getPs().getPsSite();
		ps._updateStations(dir, user, true, meter);
	}
	
	/**
	 * Handles only names ending in "xml", compared case-insensitively; each handled file is
	 * deleted after it is pumped. The meter is given the index i rather than i+1, and skipped
	 * files are never reported, so progress can stop short of the target set from the file count.
	 */
	private void importFromDir(File dir, User user, int numberOfErrorsBeforeFailure, WimnetProgressMeter meter) throws Exception {
		SitesUpload su = super.getService().getImportStation();
		File[] files = dir.listFiles();
		meter.setProgressTarget(files.length);
		for (int i=0; i<files.length; i++) {
			if (files[i].getName().toLowerCase().endsWith("xml")) {
				su.pumpSitesXML(user, files[i], null, SitesUpload.MODE_CREATE._1_IGNORE_IF_EXISTS, false, true, numberOfErrorsBeforeFailure, null);
				meter.progress(i);
				files[i].delete();
			}
		}
	}
}
