/*
 * Registers the experimental "computesdfactors" command, which computes seasonal/daily factors for
 * one year. It fetches seasonal group results for the pattn station group category, then passes
 * them with the calling user to assignAllSeasonalFactors.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.report.util.BlanketCountReportResult;

public class ComputeSDFactors extends WellalinSystemCommand {
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "computesdfactors";
		result.summaryInfo =
			"Computes seasonal/daily factors for a designated year";
		result.returnValue = null;
		result.visibility = CommandVisibility.experimental;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// The category and the three flags below are fixed; the year is the only value taken from
		// the command.
		StationGroupCategory cat = StationGroupCategory.pattn;
		int year = command.getParamAsInt(0);
		boolean useWeightedAverage = false;
		boolean ATRorAll = true;
		boolean normalOrAll = false;
		AnnualStationStatisticsComputer assignsf = super.getService().getAnnualStationStatisticsComputer();
		// The year is passed as both the first and the last year, so the results cover that single
		// year.
		BlanketCountReportResult result = assignsf.getSeasonalGroupYearResults(cat, year, year, ATRorAll, useWeightedAverage, normalOrAll, "aadt", meter);
		assignsf.assignAllSeasonalFactors(env.getUser(), result, meter);
		return null;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(this.getCommand(), "year");
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to compute factors for");
	}
}
