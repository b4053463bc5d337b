/*
 * Console command "deleteresource" that removes a named protected resource through the service's
 * security broker. The resource name comes from parameter 0 and is passed along with the calling
 * user. The command is registered as short-running with needsupport visibility.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class DeleteResource extends WellalinSystemCommand
{
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) 
	{
		result.command = "deleteresource";
		result.summaryInfo = "Deletes a protected resource";

		result.isLongRunning = false;
		result.visibility = CommandVisibility.needsupport;

		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception
			{
		// The name is passed as typed, with no case change or trimming in this method.
		final String resName = command.getParam(0);

		super.getService().getSecurityBroker().removeResource(env.getUser(), resName);

		return null;
			}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) 
	{
		out.printCommandSyntax(getCommand(), "resname");
		out.printHelpParameter("resname", ParamRequiredStatus.always, "The name of the resource");
		out.printExample(getCommand()+" traffic_maps", "Deletes the resource 'traffic_maps'", null);
	}


}
