/*
 * Copies selected property values from one traffic station to another. doPerform reads the target
 * and source stations from the first two parameters and splits the third on semicolons into
 * StationFieldEnum names. It reads every formatted source value before opening a property
 * modification transaction on the target. The transaction is closed in a finally block, and the
 * number of fields applied is returned.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.io.StringTool;

import java.util.ArrayList;

/**
 * copy the specified properties from station 'stationidfrom' to station 'stationidto'.
 *
 */
public class StationCopyProp extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "stationcopyprop";
		result.summaryInfo = "Copies attributes from one traffic station to another";
		result.contextInfo = "Use this to copy attributes from other stations";
		result.since = 74;
		result.visibility = CommandVisibility.experimental;
		result.isLongRunning = false;
		result.shouldLog = true;
		result.printResultOnCompletion = CompletionPrintOperation.printnothing;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		final String usage = "stationidto,stationidfrom,propertylist";
		out.printCommandSyntax(getCommand(), usage);
		out.printHelpParameter("stationidto", ParamRequiredStatus.always, "The ID of the station receiving properties");
		out.printHelpParameter("stationidfrom", ParamRequiredStatus.always, "The ID of the station providing properties");
		out.printHelpParameter("propertylist", ParamRequiredStatus.always, "A delimited list of station properties");
		out.printExample(this.getCommand() + " abc123,0134525,road;route", "Copies the road and route fields from station '0134525' to 'abc123'", null);
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay out,
			WimnetProgressMeter meter) throws Exception {
		final UnitFormatter uf = UnitFormatter.create(env.getUser());
		// Only the target's numeric ID is kept, because the transaction modifies fields by that
		// ID.
		final TrafficMonitoringStation stationto = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, command.getParam(0), false);
		final int siteId = stationto.getId();
		final TrafficMonitoringStation stationfrom = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, command.getParam(1), true);
		// For example, road;route yields two names. Each must match a StationFieldEnum constant
		// exactly, because valueOf is case sensitive and throws on an unknown name.
		final String[] propertylist = StringTool.split(command.getParam(2), ';');
		
		// step 1 - load properties from the 'from' station.
		final ArrayList<StnFieldTuple> values = new ArrayList<StnFieldTuple>();
		// All values are gathered first, so a bad property name fails before the transaction is
		// opened and nothing on the target changes.
		for (String propertyName:propertylist) {
			final StnFieldTuple t = new StnFieldTuple();
			t.field = StationFieldEnum.valueOf(propertyName);
			// The source value is formatted with the calling user's unit settings, and that text
			// is what modify later receives.
			t.newValue = t.field.getFormattedValue(stationfrom, uf);
			values.add(t);
		}
		
		// step 2 - set properties on the 'to' station.
		int successes = 0;
		final PsSite.ModifyStationPropertyTransaction txn = super.getService().getPs().getPsSite().modifyStationProperties(env.getUser());
		try {
			for (StnFieldTuple t:values) {
				txn.modify(siteId, t.field, t.newValue);
				// successes counts the fields passed to modify. If one call throws, the exception
				// propagates after close and no count is returned.
				successes++;
			}
		} finally {
			txn.close();
		}
		return Integer.toString(successes);
	}
	
	/**
	 * Pairs a station field with the formatted value read from the source station.
	 */
	class StnFieldTuple {
		StationFieldEnum field;
		String newValue;
	}

}
