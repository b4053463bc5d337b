/*
 * Prints a table of QC benchmark parameters for every station in a station group named by its
 * description. doPerform looks up the group and loads its stations. It prints a header of station
 * ID plus one column per QCBenchmarkParamEnum constant, then a row of unit labels, then one
 * formatted row per station. The table is closed in a finally block.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;

public class StationQCParams extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "stationqcparams";
		result.since = 75;
		result.summaryInfo = "Tabulate parameters used in QC for continuous stations";
		result.isLongRunning = true;
		result.printResultOnCompletion = CompletionPrintOperation.printnothing;
		result.visibility = CommandVisibility.ispublic;
		
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		final String usage = this.getCommand() + " PATR";
		out.printExample(usage, "Show QC parameters for the 'PATR' group", null);
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay out,
			WimnetProgressMeter meter) throws Exception {
		final String stationGroupDesc = command.getParam(0);
		final SiteGroup sg = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(stationGroupDesc);
		final StationList stations = new StationList();		
		super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), true, false, -1, stations);
		int i = 0;
		// Both arrays have one more slot than the enum count, because column 0 holds the station
		// ID. With three constants they would have length 4, filled at indices 1 to 3.
		// unitLabels[0] stays null, leaving the first cell of the unit row empty.
		final String[] titles = new String[QCBenchmarkParamEnum.values().length + 1];
		final String[] unitLabels = new String[QCBenchmarkParamEnum.values().length + 1];
		titles[i++] = "Station ID";
		for (QCBenchmarkParamEnum e:QCBenchmarkParamEnum.values()) {
			titles[i] = e.getDescription();
			unitLabels[i] = e.getUnitLabel();
			i++;
		}
		out.printHeaderRow(titles);
		try {
			out.printBodyRow(unitLabels);
			for (TrafficMonitoringStation station:stations) {
				// The index is reset for each station so every row lines up with the header
				// columns.
				i = 0;
				final Object[] values = new Object[QCBenchmarkParamEnum.values().length + 1];
				values[i++] = station.getClientID();
				for (QCBenchmarkParamEnum e:QCBenchmarkParamEnum.values()) {
					// Each value is formatted in the environment's unit system.
					values[i++] = e.niceFormat(station, env.getUnits());
				}
				out.printBodyRow(values);
			}
		} finally {
			// The table is closed even if formatting a station throws.
			out.printCloseTable();
		}
		return null;
	}

}
