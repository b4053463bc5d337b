/*
 * Console command "deletestationrelationship" that removes station-to-station relationships and
 * returns "true" or "false" as text. Parameter 0 picks the method: "byrel" matches relationships
 * by parent and child station ids. Any other value takes parameter 1 as a relationship id. Both
 * paths end in PsSite.removeRelationship and report whether it removed anything.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStationRelationship;

public class DeleteStationRelationship extends WellalinSystemCommand
{
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) 
	{
		result.command = "deletestationrelationship";
		result.summaryInfo = "Deletes an existing station-to-station relationship";

		result.isLongRunning = false;
		result.visibility = CommandVisibility.experimental;

		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}
	
	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception 
	{
	    // The method word is compared case-sensitively, so "BYREL" takes the id path and parameter
	    // 1 is then parsed as a long.
	    final String method = command.getParam(0);
        
	    // A "byrel" call names the parent and child stations, as addstationrelationship stores
	    // them, and removes each relationship from that parent to that child.
	    if (method.equals("byrel"))
	    {
	        // This starts false, so a parent with no matching child relationship returns "false".
	        boolean result = false;
	        // The parent id is lower-cased before the lookup, while the child id below is compared
	        // ignoring case.
	        for (TrafficMonitoringStationRelationship rel : super.getService().getPs().getPsSite().getRelationships(command.getParam(1).toLowerCase()))
	        {
	            // Only relationships flagged ownerIsParentOrChild are candidates. The removal call
	            // comes before the "|| result" check so that every match is removed; with the
	            // operands swapped, a first success would short-circuit the later removals.
	            if (rel.ownerIsParentOrChild && rel.getChildId().equalsIgnoreCase(command.getParam(2)))
	                result = super.getService().getPs().getPsSite().removeRelationship(rel.id) || result;
	        }
	        return Boolean.toString(result);
	    }
	    
	    // Otherwise parameter 1 is the relationship id.
	    final long id = command.getParamAsLong(1);
	    
	    // This branch handles every method word other than "byrel", including the "byid" shown in
	    // the help text.
	    final boolean result = super.getService().getPs().getPsSite().removeRelationship(id);
        
        return Boolean.toString(result);
	}
	
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) 
	{
		out.printCommandSyntax(getCommand(), "method,key1,key2");
		out.printHelpParameter("method", ParamRequiredStatus.always, "The method of delete");
		out.printHelpParameter("key1", ParamRequiredStatus.always, "The first key of the delete operation. If the method is 'byid' then this is the id of the relationship, If the method is 'byrel' then this is the parent station id");
		out.printHelpParameter("key2", ParamRequiredStatus.always, "Only used if method is 'byrel'. This is the child station id");
		
		
		out.printExample(getCommand()+" byid,41525", "Deletes the relationship with id = '41525'", null);
	}
}
