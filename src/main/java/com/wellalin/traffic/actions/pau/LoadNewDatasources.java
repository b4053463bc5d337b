/*
 * Implements the "loadds" command. For a directory it loads each entry that listFiles returns, and
 * otherwise it loads the single file. Each file is read as properties and named after its file
 * name minus the last extension. The datasource is owned by the calling user, created through
 * _NewDS and then passed to _UpdateDS.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._NewDS;
import com.wellalin.traffic.actions._UpdateDS;
import com.wellalin.traffic.processor.DataSourceProperties;

import java.io.File;
import java.util.Properties;

/**
 * Loads new datasources from a properties file or from all files in a directory.
 */
public class LoadNewDatasources extends WellalinSystemCommand {
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "loadds";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo = "Loads a datasource from a datasource properties file";
		result.returnValue = null;
	}
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "filename");
		out.println("The name of each datasource properties file becomes the name of the new datasource");
		out.printHelpParameter("filename", ParamRequiredStatus.always, "A file or a folder. If filename is a folder, all files in the folder will be loaded");
	}
	
	//PROCESSING
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// Parameter 0 is used directly as a local path; the command returns no value.
		loadDS(env.getUser(), new File(command.getParam(0)));
		return null;
	}

	private void loadDS(User user, File fileOrFolder) throws Exception {
		if (fileOrFolder.isDirectory()) {
			// Entries are not filtered, and an exception from one file stops the loading of the
			// files after it.
			File[] files = fileOrFolder.listFiles();
			for (int i=0; i<files.length; i++)
				loadDSFile(user, files[i]);
		}
		else loadDSFile(user, fileOrFolder);
	}
	
	private void loadDSFile(User user, File file) throws Exception {
		Properties props = PropertiesIO.load(file);
		String dsName = null;
		// Only the last dot is stripped, so "site.a.properties" becomes "site.a"; a name without a
		// dot is used whole.
		int dotIndex = file.getName().lastIndexOf('.');
		if (dotIndex>-1) dsName = file.getName().substring(0, dotIndex);
		else dsName = file.getName();
		DataSourceProperties dsprops = new DataSourceProperties(dsName, props);
		dsprops.setOwner(user.getName());
		
		//create a new DS
		_NewDS action = new _NewDS();
		// The datasource is created first so that the update call below has an existing datasource
		// to update.
		action.doProcess(dsprops, false, true);
		
		//also update the datasource
		_UpdateDS action2 = new _UpdateDS();
		action2.updateDS(user, dsprops);
	}
}
