/*
 * Registers "computefutureaadt", which forecasts AADT values forward from a base year. toParams
 * fills a FutureAADTParameters object from positional command parameters, and doPerform passes it
 * to the annual station statistics computer. The help text reads its defaults from a parameters
 * object built with year 0. The algorithm choices shown in help are produced by wrapping each
 * FutureAlgorithm constant as a name/description pair.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.adt.FutureAADTComputer;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;

import solvedex.gctraffic.segmentcomp.GCSegmentComputationServiceInputs;

public class ComputeFutureAADT extends WellalinSystemCommand {
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "computefutureaadt";
		result.summaryInfo =
			"Computes future AADT values using a designated year";
		result.returnValue = null;
		result.visibility = CommandVisibility.needsupport;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		// This parameters object is only read for the default values quoted in the help text, so
		// its year of 0 never reaches a computation.
		FutureAADTComputer.FutureAADTParameters defaultParams = new FutureAADTComputer.FutureAADTParameters(0);
		out.printCommandSyntax(this.getCommand(), "year,numberofyears,includedata,previousyears,algorithm,apr_min,apr_max,load2db,stationgroup");
		out.printHelpParameter("year", ParamRequiredStatus.always, "The current year for computation. This is the year that will make the forecast.");
		out.printHelpParameter("numberofyears", ParamRequiredStatus.notrequired, "The number of years in the future to forecast. Default is " + defaultParams.futureYears);
		out.printHelpParameter("includedata", ParamRequiredStatus.notrequired, "What data to include in the computation. Default is " + defaultParams.includeData.getId(),
					null, FutureAADTComputer.UseData.values());
		out.printHelpParameter("previousyears", ParamRequiredStatus.notrequired, "The number of years prior to 'year' which should be considered in the estimation. Default is " + defaultParams.getFirstYear());
		out.printHelpParameter("algorithm", ParamRequiredStatus.notrequired, "What estimation algorithm to use. Default is " + defaultParams.algorithm.name(),
					null, toFutureValueAlgorithmImpl());
		out.printHelpParameter("apr_min", ParamRequiredStatus.notrequired, "Minimum allowable annual percentage rate change for each station. Default is " + defaultParams.minAPR);
		out.printHelpParameter("apr_max", ParamRequiredStatus.notrequired, "Maximum allowable annual percentage rate change for each station. Default is " + defaultParams.maxAPR);
		out.printHelpParameterAsBoolean("load2db", ParamRequiredStatus.notrequired, "Whether to make changes to the database",
					"Yes (default)",
					"No. Use this option to test whether the process generates any errors before loading");
		out.printHelpParameter("stationgroup", ParamRequiredStatus.notrequired, "Description of a station group to calculate future AADT values.  If blank all stations will be used");
		out.printExample(this.getCommand(), "2015", "Compute the " + defaultParams.futureYears + " year future AADT using all default parameters", null);
		// The second example supplies all nine parameters, in the same order that toParams reads
		// them.
		out.printExample(this.getCommand(), "2016,20," + FutureAADTComputer.UseData.all + ",10," + GCSegmentComputationServiceInputs.FutureAlgorithm.linear + ",0.0,7.0,true,CCS", "Limit computation to the 'CCS' group", null);
	}

	/**
	 * Builds one name/description pair per FutureAlgorithm constant, in declaration order, so the
	 * help can list every accepted algorithm name with its description.
	 */
	private NameDescriptionInterface[] toFutureValueAlgorithmImpl() {
		GCSegmentComputationServiceInputs.FutureAlgorithm[] algs = GCSegmentComputationServiceInputs.FutureAlgorithm.values();

		NameDescriptionInterfaceImpl[] result = new NameDescriptionInterfaceImpl[algs.length];
		for (int i=0;i<algs.length;i++) {
			result[i] = new NameDescriptionInterfaceImpl(algs[i].name(), algs[i].description);
		}
		return result;
	}

	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		FutureAADTComputer.FutureAADTParameters params = toParams(command);

		// The command returns no value; its work is done inside calculateFutureAADT, which also
		// reports progress through the meter.
		super.getService().getAnnualStationStatisticsComputer().calculateFutureAADT(params, meter);
		return null;
	}

	/**
	 * Parameters are read strictly by position through the incrementing index, so this order must
	 * match the syntax string printed in help. Each optional value falls back to the field value
	 * set by the constructor for the given year.
	 */
	private FutureAADTComputer.FutureAADTParameters toParams(PAUCommandStructure command) throws Exception {
		int i = 0;

		// The year is read with getParamAsInt and given no fallback, unlike every later parameter.
		int yearEnding = command.getParamAsInt(i++);

		FutureAADTComputer.FutureAADTParameters result = new FutureAADTComputer.FutureAADTParameters(yearEnding);
		result.futureYears = command.getParam(i++, result.futureYears);
		// includeData and algorithm are parsed with enum valueOf, which is case-sensitive and
		// throws IllegalArgumentException for any text that is not an exact constant name.
		result.includeData = FutureAADTComputer.UseData.valueOf(command.getParam(i++, result.includeData.getId()));
		result.previousYears = command.getParam(i++, result.previousYears);
		result.algorithm = GCSegmentComputationServiceInputs.FutureAlgorithm.valueOf(command.getParam(i++, result.algorithm.name()));
		result.minAPR = command.getParam(i++, result.minAPR);
		result.maxAPR = command.getParam(i++, result.maxAPR);
		result.loadToDB = command.getParamAsBoolean(i++, result.loadToDB);
		// The group description falls back to null, which the help text describes as using all
		// stations.
		result.stationGroupDesc = command.getParam(i++, null);

		return result;
	}
}
