/*
 * Runs the axle-group filter over the stored vehicle data of each logging position in a station
 * group found by its description, and returns the sum of numberVehiclesOut over all runs. One
 * filter instance is reused for every position: its location ID is set, it is initialised, the
 * position's data is streamed through it, and then it is closed.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.FilterSummary;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsVehicle;
import com.ixnovia.apputils.TProperties;

public class AddVehicleGroups extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command="addaxlegroups";
		result.visibility=CommandVisibility.needsupport;
		result.summaryInfo="Adds axle groups to vehicles with none";
		result.returnValue="Number of vehicle examined";
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"stationgroup");
		out.printHelpParameter("stationgroup", ParamRequiredStatus.always, "Description of the station group");
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		long vehiclesUpdated=0;

		PsFactory ps=getService().getPs();
		// The station group is matched by its description, and its name is then used to list the
		// logging positions.
		SiteGroup sg=ps.getPsSitegroup().getSiteGroupByDescription(command.getParam(0));

		LoggingPositionList lps=ps.getPsSite().getLoggingPositionList(sg.getName());
		AddVehicleAxleGroups avg=new AddVehicleAxleGroups(env.getUser(),getService().getPs().getPsVehicle());
		// The progress target is the number of positions, and progress advances once per position,
		// before that position is processed.
		meter.setProgressTarget(lps.size());
		for (int i=0;i<lps.size();i++){
			meter.progress(i);
			int locid=lps.getPosition(i).getId();
			PsVehicle.PsExportVehicle psExport=ps.getPsVehicle().getProducer(locid,meter);
			avg.setLocId(locid);
			try{
				avg.init(null,(TProperties)null);
				FilterSummary fs=psExport.produceFromLocation(0l,TimeUtils.now(true),-1,0,-1,-1,true, -1, avg);
				vehiclesUpdated+=fs.numberVehiclesOut;
			}finally{
				// close runs in finally, so the shared filter is closed even when init or the
				// export throws, before the next position reuses it.
				avg.close();
			}
			
			// A stop request is checked only between positions, so a position already in progress
			// always runs to its end.
			if(env.shouldStop()){
				break;
			}
		}
		return Long.toString(vehiclesUpdated);
	}

}
