/*
 * Rounds one year's station publication statistics. The year is locked, the unrounded store is
 * cleared and refilled from the year's existing publications, and then each requested statistic is
 * processed. For each one, every station's annual value is rounded with the first custom rounding
 * method, and optionally the twelve monthly values too, before the results are written back. The
 * returned count is the number of records copied, not the number rounded.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.StandardPsPublications2Raw;
import com.ixnovia.io.StringTool;

import java.util.HashMap;
import java.util.Map;

public class RoundPublications extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result){
		result.command = "roundpub";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo = "Round annual stats";
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}

	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		int year = command.getParamAsInt(0);
		// Several stats can be given separated by ';', e.g. "aadt;aadtt" runs the rounding loop
		// twice, once per statistic.
		String stat = command.getParam(1, "aadt");
		boolean roundMonths = command.getParamAsBoolean(2, false);
		String[] stats = StringTool.split(stat,';');
		// Only the first configured rounding method is used.
		DataFormatting formatting = getService().getApplicationCustomizationFactory().getCustomDataRoundingMethods().get(0);
		// The lock is per year and is released in finally, even if clearing, copying or storing
		// throws.
		getService().getLockManager().lock(LockableOperation.annualstats_oneyear, year, meter);
		try{
			int recordsCopied = doPerform(env.getUser(), formatting, year, stats, roundMonths, meter);
			return Integer.toString(recordsCopied);
		}finally{
			getService().getLockManager().unlock(LockableOperation.annualstats_oneyear, year);
		}
	}
	
	private int doPerform(User user, DataFormatting formatting, int year, String[] stats, boolean roundMonths, WimnetProgressMeter meter) throws Exception{
		PsPublications.PsStationPublications2Raw psPub = getService().getPs().getPsPublications().createUnrounded(user, year);
		meter.action("Clearing existing data", year);
		// The order matters: existing data is cleared, then refilled from the existing
		// publications, and only then rounded.
		psPub.clearExistingData();
		meter.action("Moving publications", year);
		int recordsCopied = psPub.copyYearFromExistingPubs();
		for (String stat:stats){
			meter.action("Getting raw station "+stat, recordsCopied);
			Map<String, PsPublications.PsStationPublications2Raw.PublicationPayload> map = psPub.getStationStat(stat);
			meter.setAddProgressUpdatesToHistory(false);
			meter.setProgressTarget(map.size());
			meter.action("Rounding "+stat, map.size());
			HashMap<String,PsPublications.PsStationPublications2Raw.PublicationPayload> newResults = new HashMap<>();
			int countResults = 0;
			for (Map.Entry<String, PsPublications.PsStationPublications2Raw.PublicationPayload> e: map.entrySet()){
				// Each payload must be the annual-plus-months type; any other payload class fails
				// here with ClassCastException.
				StandardPsPublications2Raw.PublicationPayloadOneAndMonthsValue va = (StandardPsPublications2Raw.PublicationPayloadOneAndMonthsValue) e.getValue();
				String annualText = formatting.format(va.getAnnualValue());
				// Rounding goes through text, so the formatter must produce something
				// Double.parseDouble accepts; grouping separators or units in the text would raise
				// NumberFormatException.
				double roundedAnnual = Double.parseDouble(annualText);
				if (roundMonths){
					double[] months = new double[12];
					// Exactly twelve monthly values are read, so each payload's monthly array must
					// hold at least twelve entries.
					for (int idx=0; idx<months.length; idx++){
						String monthText = formatting.format(va.getMonthlyValues()[idx]);
						double m = Double.parseDouble(monthText);
						months[idx] = m;
					}
					newResults.put(e.getKey(), new StandardPsPublications2Raw.PublicationPayloadOneAndMonthsValue(roundedAnnual, months));
				}else{
					// Without month rounding, the monthly values pass through unchanged and only
					// the annual value is replaced.
					newResults.put(e.getKey(), new StandardPsPublications2Raw.PublicationPayloadOneAndMonthsValue(roundedAnnual, va.getMonthlyValues()));
				}
				countResults++;
				meter.progress(countResults);
			}
			meter.action("Storing rounded "+stat, newResults.size());
			// Rounded values for a statistic are written in one call after its whole map has been
			// processed.
			psPub.updateStationStat(newResults, stat, meter);
		}
		return recordsCopied;
	}

	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "year,stat,roundmonths");
		out.printHelpParameter("year", ParamRequiredStatus.always, "Year of the stats");
		out.printHelpParameter("stat", ParamRequiredStatus.notrequired, "; seperated list of stats.  Default is aadt");
		out.printHelpParameter("roundmonths", ParamRequiredStatus.notrequired, "; true or false.  If true the mounhts will also be rounded.  Default is false");
		out.printExample(getCommand(), "2020,aadt;aadtt,roundmonths", "Rounds the 2020 AADT and AADTT", null);
	}

}
