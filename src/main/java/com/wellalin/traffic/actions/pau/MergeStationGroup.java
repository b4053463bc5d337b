/*
 * Implements the "mergestationgroup" command, which adds or removes the stations of a source group
 * in a destination group. The operation word becomes a boolean flag, both group descriptions are
 * resolved to group names, and _MergeSiteGroup.doProcess does the work for the current user. The
 * integer it returns is converted to a string and printed as the command's return value.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._MergeSiteGroup;
import com.wellalin.traffic.common.SiteGroup;

/**
 * Merges two station groups
 *
 */
public class MergeStationGroup extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "mergestationgroup";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Merges stations from a source group into a destination";
		result.isLongRunning = true;
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.returnValue = "Number of edits";
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		
		String operation = command.getParam(0);
		
		// The flag is true for "add" and false for "remove"; matching ignores case, so "ADD" also
		// works.
		boolean addRemove = false;
		if (operation.equalsIgnoreCase("add")) {
			addRemove = true;
		}
		else if (operation.equalsIgnoreCase("remove")) {
			addRemove = false;
		}
		else {
			// Any other operation word is reported through throwException, naming the "operation"
			// parameter.
			throwInvalidParameter("operation");
		}
		
		
		// No reason is ever collected from the command line, so doProcess always receives null
		// here.
		String reasonForAdding = null;
		
		// Parameter 1 is the source and parameter 2 the destination, both given by description;
		// only their internal names reach doProcess.
		SiteGroup fromGroup = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(1));
		SiteGroup toGroup = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(2));
		
		
		_MergeSiteGroup  msg = new _MergeSiteGroup();
		
		int fails = msg.doProcess(fromGroup.getName(), toGroup.getName(), addRemove, reasonForAdding, env.getUser());
		
		
		// The integer from doProcess is returned as a string, and printreturnvalue prints it.
		return Integer.toString(fails);
	}
	
	
	/**
	 * Wraps throwException with the fixed message "Invalid parameter" and the parameter name.
	 */
	protected void throwInvalidParameter(String param) throws Exception {
		throwException("Invalid parameter", param);
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(this.getCommand(), "operation,source,destination");
		
		String[] names = {"add", "remove"};
		String[] desc = {"Adds stations in the source to the destination", "Removes stations found in the source from the destination"};
		// The names and desc arrays are parallel, so "add" pairs with the first description and
		// "remove" with the second.
		out.printHelpParameter("operation", ParamRequiredStatus.always, "Must be one of 'add' or 'remove'", names, desc);
		out.printHelpParameter("source", ParamRequiredStatus.always, "The description of the station group to use as the source");
		out.printHelpParameter("destination", ParamRequiredStatus.always, "The description of the station group to use as the destination");
	
		
	}

}
