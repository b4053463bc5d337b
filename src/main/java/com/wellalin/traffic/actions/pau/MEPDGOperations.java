/*
 * Implements the "mepdg" console command, which drives the ME-PDG service. The first parameter
 * names an MEPDGAction, and the switch sends each action to one MEPDG service call. Each case
 * reads its own positional parameters, resolves group or station descriptions to the keys the
 * service expects, and passes the current user along with the progress meter where the call
 * accepts one. Every action that finishes returns "ok", and initInfo's printok setting prints that
 * result.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.mepdg.FileDataIndex;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.io.StringTool;

import java.util.ArrayList;

/**
 * 
 * Command line interface to the MEPDG service.
 * 
 *
 */
public class MEPDGOperations extends  WellalinSystemCommand {

	
	// Operations
	public static enum MEPDGAction implements NameDescriptionInterface {
		/**
		 * Constant names must match the first command parameter exactly, because doPerform looks
		 * actions up with valueOf, which is case-sensitive.
		 */
		rebuildsummary("Rebuild report summary from current data"),
		prepareyear("Prepare data for a given station group and year"),
		prepareyearstn("Prepare data for one station and year"),
		deletestationdata("Delete data from one station"),
		combineresults("Combine results"),
		
		// Deprecated
		prepareyearold("Prepare data for a given station group and year using the old template method (DEPRECATED)"),
		buildcachefromtemplate("Rebuild cache from the old template (DEPRECATED)")
		;
		private MEPDGAction(String d){
			this.desc = d;
		}
		
		private String desc;
		
		
		/**
		 * Returns the constant name, the same string valueOf accepts, so the ids listed in the
		 * help output can be typed back as actions.
		 */
		public String getId(){
			return name();
		}
		
		public String getDescription() {return desc;}
	}
	

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "mepdg";
		result.summaryInfo = "ME-PDG service controller";
		result.shouldLog = false;
		result.since = 57;
		result.visibility = CommandVisibility.ispublic;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {

		// If parameter 0 matches no constant, for example "PrepareYear" instead of "prepareyear",
		// valueOf throws IllegalArgumentException before any service call runs.
		MEPDGAction action = MEPDGAction.valueOf(command.getParam(0));
		switch (action) {
		case rebuildsummary: {
			try {
				this.getService().getMEPDG().rebuildReportSummaries(env.getUser());
			}
			catch (Exception ex) {
				// Only this action wraps its failure, so the console shows a fixed message with
				// the service exception as the cause.
				throw new Exception("Cannot rebuild summaries", ex);
			}
		}
		break;
		
		case prepareyear: {
			int year = command.getParamAsInt(1);
			String groupDesc = command.getParam(2);
			String userInfo = command.getParam(3);
			// The command takes the group's description, but the service is given the group's
			// internal name.
			SiteGroup group = this.getService().getPs().getPsSitegroup().getSiteGroupByDescription(groupDesc);
			this.getService().getMEPDG().buildNewStationGroupResult(group.getName(), year, userInfo, null, env.getUser(), meter);
		}
		break;
		
		case prepareyearstn: {
			int year = command.getParamAsInt(1);
			String stationID = command.getParam(2);
			String userInfo = command.getParam(3);
			this.getService().getMEPDG().buildNewStationResult(stationID, year, userInfo, null, env.getUser(), meter);
		}
		break;
		
		// Station ID and year
		case deletestationdata: {
			int year = command.getParamAsInt(1);
			String stationID = command.getParam(2);
			// Parameters come as year then station ID; the station is resolved by its station ID
			// so that deleteStationResult receives the station's internal id.
			TrafficMonitoringStation station = this.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
			this.getService().getMEPDG().deleteStationResult(env.getUser(), station.getId(), year);
		}
		break;
		
		
		case combineresults: {
			String userDesc = command.getParam(1);
			
			ArrayList<FileDataIndex> dataToCombine = new ArrayList<FileDataIndex>();
			// Parameter 1 is the description, and each parameter from index 2 on is one "year site
			// location" triple separated by spaces. For example, "2010 1 2" becomes year 2010,
			// site or combination 1, location 2. If a token is not numeric, parseInt throws
			// NumberFormatException.
			for (int i=2; i<command.numberOfParams(); i++) {
				String[] data = StringTool.split(command.getParam(i), ' ');
				FileDataIndex indexData = new FileDataIndex();
				// Each token is trimmed, so spaces around a number do not break parseInt.
				indexData.year = Integer.parseInt(data[0].trim());
				indexData.site_Or_CombinationID = Integer.parseInt(data[1].trim());
				indexData.locID = Integer.parseInt(data[2].trim());
				dataToCombine.add(indexData);
			}
			
			this.getService().getMEPDG().combineData(env.getUser(), dataToCombine, userDesc);
		}
		break;
		
		//
		// Obsolete methods
		//
		case prepareyearold: {
			int year = command.getParamAsInt(1);
			String groupDesc = command.getParam(2);
			String userInfo = command.getParam(3);
			SiteGroup group = this.getService().getPs().getPsSitegroup().getSiteGroupByDescription(groupDesc);
			this.getService().getMEPDG().buildNewStationGroupResultFromOldTemplate(group.getName(), year, userInfo, null, env.getUser(), meter);
		}
		break;
		case buildcachefromtemplate: {
			this.getService().getMEPDG().rebuildReportSummariesFromOldTemplate(env.getUser(), meter);
		}
		break;
		
		
		}
		
		// Reached only when the chosen case returns normally; any exception propagates out of
		// doPerform instead.
		return "ok";
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		
		out.printCommandSyntax(this.getCommand(), "action");
		
		// Lists every MEPDGAction with its description as the allowed values of the action
		// parameter.
		out.printHelpParameter("action", ParamRequiredStatus.always, "Select an action for the ME-PDG service to perform", "Action options", MEPDGAction.values());
		
		// Prepare for a year
		String groupWIM = "WIM";
		int year = 2012;
		String userDesc = "Some description";
		// Parameters follow the command name separated by commas, giving "mepdg
		// prepareyear,2012,WIM,Some description".
		out.printExample(this.getCommand() + " " +MEPDGAction.prepareyear + "," + year + "," + groupWIM + "," + userDesc, "Prepare data for "+year+" using stations in the '"+groupWIM+"' group", "This also adds a description to help track results");
		
		// Prepare for station
		int yearStn = 2013;
		String stationID = "030150";
		userDesc = "Quick station computation";
		out.printExample(this.getCommand() + " " +MEPDGAction.prepareyearstn + "," + yearStn + "," + stationID + "," + userDesc, "Prepare data for "+yearStn+" at station '"+stationID+"'", null);
		
		
		String stationID_delete = "036";
		out.printExample(this.getCommand() + " " +MEPDGAction.deletestationdata + "," + year+ "," + stationID_delete, "Delete prepared ME-PDG data for "+year+" at station '"+stationID_delete+"'", null);
		
		String desc = "Bethel NB - 2011 and 2010";
		// Shows the combineresults format: the description, then one comma-separated entry per
		// "year site location" triple.
		out.printExample(this.getCommand() + " " +MEPDGAction.combineresults + "," + desc + "," + "2010 1 2,2011 1 2", "Combined prepared ME-PDG data for 2010 and 2011 at station '1', location 2", null);
		
		
		
	}

}
