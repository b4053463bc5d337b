/*
 * Registers a named protected resource with the security broker for the current user and returns
 * the new resource id as text. The name is lowercased and its spaces become underscores, so
 * "Traffic Maps" is sent as "traffic_maps". The description is passed as null when only one
 * parameter is given. That one-parameter case is also the help's second form, which names a system
 * resource.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.WimnetProgressMeter;

/**
 * Registers a resource. 
 * Resources can be assigned actions.
 * 
 */
public class AddResource extends WellalinSystemCommand 
{

	@Override protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "addresource";
		result.summaryInfo = "Registers a protected resource";
		result.isLongRunning = false;
		result.visibility = CommandVisibility.needsupport;
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.returnValue = "Resource Id";
	}

	@Override protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception 
	{
		// Only spaces are replaced; other characters are passed through unchanged after
		// lowercasing.
		String resName = command.getParam(0).toLowerCase().replace(' ', '_');
		String desc = command.numberOfParams() > 1 ? command.getParam(1) : null;
		int result = getService().getSecurityBroker().addResource(env.getUser(), resName, desc);
		
		return Integer.toString(result);
	}

	@Override public void printHelpUsage(User u, MonitorDisplay d) 
	{
		d.println("This command has two forms. The first registers your own resource, which you can assign actions to");
		d.printCommandSyntax(getCommand(), "resname,description");
		d.printHelpParameter("resname", ParamRequiredStatus.always, "The name of the resource. This must be lowercase, alpha-numeric (0-9 and a-z) with no spaces");
		d.printHelpParameter("description", ParamRequiredStatus.always, "The description of the resource");
		
		d.printExample(getCommand() + " traffic_maps,End of year traffic maps","Creates a resource 'traffic_maps' with description", null);

    	d.println("The second form activates one of the system resources");
    	d.printCommandSyntax(getCommand(), "sysresname");
    	d.printHelpParameter("sysresname", ParamRequiredStatus.always, "The id of one of the system resources", null, TrafficServerSecuredResource.values());
		
		d.printExample(getCommand() + " " + TrafficServerSecuredResource.DATABASE.getId(),
				"Secures the '" + TrafficServerSecuredResource.DATABASE.getId() + "' resource", null);
	}


	
}
