/*
 * Edits one field of one station held in an import wizard session: parameter 0 is the numeric
 * wizard key, 1 the station id, 2 the name of a StationFieldEnum constant, and every later
 * parameter is rejoined with commas into one value before the wizard service is called. The
 * command returns "ok" after the edit.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationFieldEnum;

public class SetStationWizardProperty extends WellalinSystemCommand {
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.since = 62;
		result.command = "stationiwset";
		result.summaryInfo = "Sets a property of a station in a station import wizard";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.addHelpTopicLink("topic", "_codestationprops", null);
	}

	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		SetStationWizardPropertyParams params = new SetStationWizardPropertyParams();
		params.key = command.getParamAsLong(0);
		params.stationID = command.getParam(1);
		params.field = StationFieldEnum.valueOf(command.getParam(2));
		
		// With parameters "a" and "b" after the field name, the value becomes "a,b"; with none,
		// the value stays null.
		for (int i=3; i<command.numberOfParams(); i++) {
			params.addToValue(command.getParam(i));
		}

		getService().getImportStationWizard().editStationProperty(env.getUser(), params.key, params.stationID, params.field, params.value);

		return "ok";
	}

	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "key,stationid,property,value");
	}
	
	public class SetStationWizardPropertyParams {
		public long key;
		public StationFieldEnum field;
		public String stationID;
		public String value;
		
		/**
		 * The first piece is stored as is and each later one is appended after a comma, so no
		 * leading comma appears.
		 */
		public void addToValue(String d) {
			if (value == null) {
				value = d;
			} else {
				value = value + "," + d;
			}
		}
	}
}
