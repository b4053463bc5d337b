/*
 * Creates a station-to-station relationship from a type, a parent station id, a child station id
 * and an optional user key. It returns the key produced by the site service as text. The key is
 * set only when a fourth parameter exists, so with three parameters it keeps whatever default the
 * new object has.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStationRelationship;

public class AddStationRelationship extends WellalinSystemCommand {

	@Override protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "addstationrelationship";
		result.summaryInfo = "Creates a new station-to-station relationship";
		result.isLongRunning = false;
		result.visibility = CommandVisibility.experimental;
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.returnValue = "Relationship primary key";
	}

	@Override protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception 
	{
		TrafficMonitoringStationRelationship rel = new TrafficMonitoringStationRelationship();
		rel.setRelType(command.getParam(0));
		rel.setParentId(command.getParam(1));
		rel.setChildId(command.getParam(2));
		
		if (command.numberOfParams() > 3)
			rel.setKey(command.getParam(3));
		
		// The returned long is the relationship primary key named in initInfo's returnValue, and
		// the command prints it on completion.
		long result = super.getService().getPs().getPsSite().addRelationship(rel);		
		return Long.toString(result);
	}

	@Override public void printHelpUsage(User u, MonitorDisplay d) 
	{
		d.printCommandSyntax(getCommand(), "reltype,parent_stationid,child_stationid,relkey");
		d.printHelpParameter("reltype", ParamRequiredStatus.always, "The type of relationship", null, TrafficMonitoringStationRelationship.RelationshipType.values());
		d.printHelpParameter("parent_stationid", ParamRequiredStatus.always, "The station id of the parent station");
		d.printHelpParameter("child_stationid", ParamRequiredStatus.always, "The station id of the child station");
		d.printHelpParameter("relkey", ParamRequiredStatus.notrequired, "A user defined key to identify this relationship");
		
		d.printExample(getCommand() + " " + TrafficMonitoringStationRelationship.RelationshipType.origdest + ",034256,od132",
				"Creates an origin/destination relationship with origin = '034256' and destination = 'od132'", null);
		d.printExample(getCommand() + " district_tie_count,10,415363,075010",
				"Creates a 'district_tie_count' relationship with parent = '10' and child = '415363' and a user defined key '075010'", null);
		
	}

}
