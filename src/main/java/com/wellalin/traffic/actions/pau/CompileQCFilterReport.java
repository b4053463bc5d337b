/*
 * Registers the "qcyearsummary" command, which builds time filters and a QC report from daily QC
 * data for one month or a whole year, across all stations in one station group. doPerform first
 * creates a report folder for the user. It then reads year, month and group description by
 * position and resolves the group and its stations. These go to the QC service's createFilters
 * together with the default volume, class and WIM time filters, and the folder path is returned as
 * the result.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.io.File;

public class CompileQCFilterReport extends WellalinSystemCommand {
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "qcyearsummary";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo =
				"Compile volume and class time filters from QC data";
		result.contextInfo =
				"Compiles time filter data and a QC report for volume and class issues found in daily QC data files";
		result.returnValue =
				"Folder created to store time filter data in";
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(this.getCommand(), "year,month,stationgroup");
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to analyze");
		out.printHelpParameter("month", ParamRequiredStatus.always, "The month to analyze (Jan = 1, or set to 0 to specify the whole year)");
		out.printHelpParameter("stationgroup", ParamRequiredStatus.always, "The description of the station group");
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// The folder is created first so it can be passed to createFilters as the output location
		// and returned as the command result.
		File folder = getService().getConfiguration().makeUserReportFolder(env.getUser(), getCommand(), null).reportToFolder;
		// A missing year falls back to -1, and a missing month falls back to 0, which means the
		// whole year.
		int year = command.getParam(0, -1);
		int monthJanEq1 = command.getParam(1, 0);

		int numMonths = 1;
		// Month 0 becomes a twelve-month run starting in January: 0 gives start month 1 and
		// numMonths 12, while 3 gives March alone with numMonths 1.
		if (monthJanEq1 == 0) {
			monthJanEq1 = 1;
			numMonths = 12;
		}
		String stationGroupDesc = command.getParam(2, null);

		// The group is looked up by its description, but the station search and createFilters are
		// given its name.
		SiteGroup stationGroup = getService().getPs().getPsSitegroup().getSiteGroupByDescription(stationGroupDesc);
		StationList allStations = new StationList();
		super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroup.getName(), true, false, -1, allStations);

		Configuration_ProgramOptions.DefaultReportData drd = getService().getConfiguration().getProgramOptions().getDefaultReportData();
		// The month is converted to the zero-based form createFilters takes, so January (1)
		// becomes 0 and December (12) becomes 11.
		getService().getQCForCCS().createFilters(year, monthJanEq1 - 1, 1, //jan is 0
			numMonths,
			true, drd.getTimeFilter_VOL(), drd.getTimeFilter_CLASS(), drd.getTimeFilter_WIM(),
			allStations, stationGroup.getName(), folder, false, meter);

		return folder.getAbsolutePath();
	}
}
