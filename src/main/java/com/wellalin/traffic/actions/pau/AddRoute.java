/*
 * Registers a route from its system code, route number, and an optional client id and description.
 * The route number is built on a new Road object. Missing optional parameters are stored as null,
 * and the Road is handed to the station road-referencing service.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Road;
import com.wellalin.traffic.common.RoadSystemCode;

public class AddRoute extends WellalinSystemCommand 
{

	@Override protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "addroute";
		result.summaryInfo = "Registers a route";
		result.isLongRunning = false;
		result.visibility = CommandVisibility.ispublic;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.since = 56;
	}

	@Override public void printHelpUsage(User u, MonitorDisplay d) 
	{
    	d.printCommandSyntax(getCommand(), "systemcode,routenum,clientid,description");
    	d.printHelpParameter("systemcode", ParamRequiredStatus.always, "The system code. Eg US, or A");
    	d.printHelpParameter("routenum", ParamRequiredStatus.always, "The numeric value for route");
		d.printHelpParameter("clientid", ParamRequiredStatus.notrequired, "A value used to relate the route to a Linear Referencing System");
		d.printHelpParameter("description", ParamRequiredStatus.notrequired, "A user-friendly description of the route");
		
		d.printExample(getCommand(), "I,20", "Registers the route I-20", null);
		d.printExample(getCommand(), "A,320,5802,Canterbury Road", "Registers the route A320", "The number 5802 helps locate it on an internal LRS");		
	}

	@Override protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception 
	{
		RoadSystemCode system = new RoadSystemCode(command.getParam(0), "NULL");
		
		Road ua = new Road();
		ua.getRouteNumber().set(system, null);
		// The number is passed as the raw parameter string, after the system code is set on the
		// line above.
		ua.getRouteNumber().setNumber(command.getParam(1));
		ua.setClientId(command.getParam(2,null));
		ua.setDescription(command.getParam(3,null));
		
		super.getService().getPs().getPsStationRoadReferencing().registerRoute(ua);
		
		return "ok";
	}


}
