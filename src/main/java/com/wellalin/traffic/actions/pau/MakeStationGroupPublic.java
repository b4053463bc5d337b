/*
 * Implements the "setpublicstationgroup" command, which looks up a station group by its
 * description, resolves the owner user by name, and passes the group's name, the owner and the
 * public flag to PsSiteGroup.setPublic.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.ps.PsSiteGroup;

/**
 * Makes a station group public and/or sets the user
 *
 */
public class MakeStationGroupPublic extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "setpublicstationgroup";
		result.summaryInfo = "Sets a station group from private to public";
		result.isLongRunning = false;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
	
		PsSiteGroup ps = super.getService().getPs().getPsSitegroup();
		SiteGroup sg = ps.getSiteGroupByDescription(command.getParam(0));
		// When parameter 1 is absent, the default argument makes the group public.
		boolean ispublic = command.getParamAsBoolean(1, true);
		
		// Use the current user by default
		User newUser = WimnetWebHelper.getWimnetService().getApplication().getRealm().getElementManager().getUser(command.getParam(2, env.getUser().getName()));
		
		
		
		
		// setPublic is keyed by the group's internal name, not the description the user typed.
		ps.setPublic(newUser, sg.getName(), ispublic);
		
		// Nothing is returned; completion output relies on the printok setting.
		return null;
	}
	

	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(this.getCommand(), "groupdesc,ispublic,username");
		
		out.printHelpParameter("groupdesc", ParamRequiredStatus.always, "The description of the station group");
		out.printHelpParameter("ispublic", ParamRequiredStatus.notrequired, "This defaults to true");
		out.printHelpParameter("username", ParamRequiredStatus.notrequired, "Sets the owner of the station group");
		
		
		
		out.printExample(super.getCommand() + " My group,true," + user.getName(), "Sets 'My group' to be public with "+ user.getName() + " as the new owner", null);
		
		
	}

}
