/*
 * Runs a station search by property and reports how many stations it found. The search and the
 * handling of the list are done by SiteFinderHelper.execByProperty. Only the by_site method is
 * acted on. The help text lists the property search types that SiteFinderHelper offers.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.tagext.laf.SiteFinderHelper;

import java.util.ArrayList;

/**
 * Searches for stations by property and adds them to a private station group.
 *
 */
public class StationFinder extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "stationfinder";
		result.summaryInfo = "Searches for stations and adds them to a private station group";
		result.shouldLog = false;
		result.visibility = CommandVisibility.needsupport;
		result.returnValue = "Records found";
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		final String method = command.getParam(0);
		// Any other method name returns 0 without searching. The comparison is case sensitive, so
		// BY_SITE also returns 0.
		if (method.equals("by_site")) {
			// Parameter 1 chooses between appending and replacing and defaults to false. Parameter
			// 2 is the search type key, and parameter 3 is the value to match.
			final SiteFinderHelper sfh = SiteFinderHelper.execByProperty(command.getParamAsBoolean(1, false), command.getParam(2), command.getParam(3), env.getUser());
			return Integer.toString(sfh.getLastQueryResultSize());
		} else {
			return "0";
		}
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		final String usage = "method,append_or_replace,searchtype,value";
		out.printCommandSyntax(getCommand(), usage);
		out.printHelpParameter("method", ParamRequiredStatus.always, "Must be set as by_site");
		out.printHelpParameterAsBoolean("append_or_replace", ParamRequiredStatus.always, "Add stations to list", "Records from this search will be appended to the current list", "A new list will be created from the results");
		// Keys and descriptions are collected in two parallel lists, so index n of each names the
		// same search type when printed.
		final ArrayList<String> optionKeys = new ArrayList<String>();
		final ArrayList<String> optionKeyMeanings = new ArrayList<String>();
		for (SiteFinderHelper.StationFinderSearchType t:SiteFinderHelper.StationFinderSearchType.getByPropertySearchTypes()) {
			optionKeys.add(t.getByStationProperty());
			optionKeyMeanings.add(t.getDescription());
		}
		// The arrays are sized from the lists so that toArray fills them in place.
		final String[] oK = new String[optionKeys.size()];
		final String[] oKM = new String[optionKeyMeanings.size()];
		optionKeys.toArray(oK);
		optionKeyMeanings.toArray(oKM);
		out.printHelpParameter("searchtype", ParamRequiredStatus.always, "Search type options", oK, oKM);
		
		out.printExample(this.getCommand() + " by_site,true,_startswith,0100", 
				"Search for stations with ids that start with '010' and add to the list", null);
		out.printExample(this.getCommand() + " by_site,false,clientlocid,0621", 
				"Search for stations with a location client id = '0621' and add to a new list", null);
	}

}
