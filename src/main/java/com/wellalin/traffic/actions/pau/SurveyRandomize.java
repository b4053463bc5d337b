/*
 * Implements the randomsurvey command. doPerform creates a temporary csv file through the
 * environment and returns that file's absolute path. randomize builds a _Mong filter around the
 * file, the data type, the count frequency in years, the user and the meter, then passes it to a
 * station query using PsSiteSearchKey.ALL.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.io.File;

public class SurveyRandomize extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "randomsurvey";
		result.visibility = CommandVisibility.needsupport;	
		result.summaryInfo = "Randomly assigns stations to a survey type";
		result.returnValue = "Name of file created";
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env,
			MonitorDisplay out, WimnetProgressMeter meter)
					throws Exception {

		File tempFile = env.createTempFile("csv");

		// The first parameter is the data type and the second is the count frequency in years.
		randomize(tempFile, command.getParam(0),command.getParamAsInt(1) ,   env.getUser(),meter);
		
		return tempFile.getAbsolutePath();

	}

	private void randomize(File file, String dataType, int countfrequencyYears,  User user, WimnetProgressMeter meter) throws Exception {

		VehicleFilter mong = new _Mong(file,countfrequencyYears, dataType, user,meter);
		try {
			getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, false, false, -1, mong);
		} finally {
			// The filter is closed in finally, so it is closed even when the station query throws.
			mong.close();
		}

	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {

		out.printCommandSyntax(getCommand(),"datatype,countfrequency");

	}

}
