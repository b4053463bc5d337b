/*
 * Implements "opendb_addintersection". It builds a TrafficMonitoringStation either from an
 * existing site, when given one parameter, or from the supplied fields. It converts the station
 * with the TrafficServer's toGCNetworkStation function, marks it as an intersection and adds it to
 * the server's Open Network, returning the new id as text. OpenDB_AddIntersectionSyntax lists the
 * two accepted parameter shapes for the help output.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.trafficserver.TrafficServer;

import solvedex.traffic.network.GCNetworkStation;

/** An open database transaction class - adds an intersection to the
 * *_stations table of the Open Network DB.
 */
public class OpenDB_AddIntersection extends WellalinSystemCommand {

	/**
	 * Marked experimental, logged, and its returned id is printed on completion.
	 */
	@Override protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "opendb_addintersection";
		result.summaryInfo = "Adds an intersection to the Open Network DB";
		result.contextInfo = "This adds to the *_stations table";
		result.returnValue = "New ID";
		result.visibility = CommandVisibility.experimental;
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.isLongRunning = false;
		result.shouldLog = true;
	}
	
	
	@Override public void printHelpUsage(User user, MonitorDisplay out) {
		out.printHelpMultipleCommandSyntax(OpenDB_AddIntersectionSyntax.values(), true);
		out.printHelpParameter("siteid","Site ID");
		out.printHelpParameter("siteownerid","Site Owner ID");
		out.printHelpParameter("latitude","Latitude");
		out.printHelpParameter("longitude","Longitude");
		out.printHelpParameter("primaryregion","Region");
		out.printHelpParameter("legs","Legs. Eg 'NES' for North, East and South");
		out.printHelpParameter("description","Description");

		
		out.printExample(getCommand(),
				"0,test,-37.0,148.35,MITCHELL,NES,Intersection of this and that",
				null, null);
	}

	/**
	 * Each constant is a syntax line for printHelpMultipleCommandSyntax: its id is the constant
	 * name and its description is the parameter list.
	 */
	enum OpenDB_AddIntersectionSyntax implements NameDescriptionInterface {
		existingsite("siteid"),
		newsite("siteid,siteownerid,latitude,longitude,primaryregion,legs,description");
		
		private String desc;
		OpenDB_AddIntersectionSyntax(String d) { desc = d; }
		@Override public String getId() { return name(); }
		@Override public String getDescription() { return desc; }
	}
	
	/**
	 * The singleton server supplies both the conversion function and the intersection store used
	 * in doPerform.
	 */
	private TrafficServer getTS() { return TrafficServer.instance(); }
	
	
	@Override protected String doPerform(PAUCommandStructure cmd,ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter)
		throws Exception
	{
		TrafficMonitoringStation station = null;
		
		int siteid = cmd.getParamAsInt(0);
		// Exactly one parameter selects the existing-site path. Any other count takes the new-site
		// path, which reads indexes 1 to 4 and 6.
		if (cmd.numberOfParams() == 1) {
			// The existing station and its region group are both looked up by site id, and the
			// region's name and description become the default primary region.
			station  = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, true);
			SiteGroup primaryRegion = getService().getPs().getPsSitegroup().getRegionStationGroup(siteid);
			station.setDefaultPrimaryRegion(primaryRegion.getName(), primaryRegion.getDescription());
		} else {
			// Construct the point
			station = new TrafficMonitoringStation(siteid);
			station.setClientID(cmd.getParam(1));
			station.setLatLng(cmd.getParamAsDouble(2), cmd.getParamAsDouble(3));
			// On the new-site path the region is given by name only, with no description.
			station.setDefaultPrimaryRegion(cmd.getParam(4));
			
			// The legs parameter (index 5) is not used
			
			station.setDescription(cmd.getParam(6));
		}
		
		// Now copy the point into an Open Network object
		GCNetworkStation point = getTS().toGCNetworkStation.apply(station);
		// Set after conversion, so it replaces whatever dirntype the conversion produced.
		point.attributes.dirntype = 3;	// intersection
		
		// Consume the point
		long newID = getTS().getPsOpenGeo().getPsIntersections().addIntersection(getTS().getOpenGeoNetworkID(), env.getUser().getGCID(), point);
		// The id comes from addIntersection, which is called with the server's Open Network id and
		// the caller's GC id.
		return Long.toString(newID);
	}


}
