/*
 * Sets up user security through the service's security broker, using one of two methods chosen by
 * the first parameter. "init" creates the administrator, traffic administrator and guest groups
 * and puts the admin user in the admin group. It then removes two legacy resources, deletes and
 * re-adds every TrafficServerSecuredResource, and grants those resources to the groups. "res"
 * registers each site group as a resource. Every broker call is wrapped, so a failure is printed
 * and the remaining steps still run.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;

public class RebuildPermissions extends WellalinSystemCommand {

	/**
	 * Names of legacy resources that init removes; removeResource stays silent when deleting them
	 * fails, since they may not be present.
	 */
	private String OLD_GUEST_MENU = "guest_menu";
	private String OLD_USERMAN = "userman";
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "rebuildsecurity";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Automatically configures the service for advanced user security";
		result.returnValue = null;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		String method = command.getParam(0);
		
		// Method names are matched case-sensitively, and any other value is reported through
		// parameterNotFound.
		if (method.equals("res"))
			makeGroupsIntoResources(env.getUser(), consoleOut);
		else if (method.equals("init"))
			createSetup(env.getUser(), consoleOut);
		else
			ThrowWimnetException.parameterNotFound(method);
		return null;
	}

	private void createSetup(User user, MonitorDisplay out) throws Exception
	{
		//create groups guest and admintraffic
		final String GROUP_ADMINTRAFFIC = "admintraffic";
		final String GROUP_GUEST = "guest";
		
		String adminUsername = super.getService().getAdminUser().getName();
		String adminGroupname = super.getService().getAdminGroup().getName();

		//admin
		addUsergroup(user, adminGroupname, "Administrators", out);
		addUsergroup(user, GROUP_ADMINTRAFFIC, "Traffic data administrators", out);
		addUsergroup(user, GROUP_GUEST, "Public user", out);
		
		//add admin to this group
		addUserToGroup(user, adminUsername, adminGroupname, out);

		//remove old guest_menu
		removeResource(user, OLD_GUEST_MENU, out);
		removeResource(user, OLD_USERMAN, out);
		
		//delete and add resources
		TrafficServerSecuredResource allRes[] = TrafficServerSecuredResource.values();
		
		//delete all resources if they exist
		for(int i=0;i<allRes.length;i++)
		{
			removeResource(user, allRes[i].getId(), out);
		}
			
		//add resource. while this will break if the resource already exists, this is OK, because first they should have been deleted above.
		for(TrafficServerSecuredResource res: allRes)
		{
			try
			{
				super.getService().getSecurityBroker().addResource(user, res.getId(), res.getDescription());
			}
			catch(Exception ex)
			{
				error(out, "addResource", res.getId(), ex);
			}
		}
		
		//add admingroup to each resource
		for(int i=0;i<allRes.length;i++)
		{
			// The admin group is granted every resource, including those flagged as system-admin
			// only.
			addUserGroupToResource(user, adminGroupname, allRes[i], out);
		}
		
		//grant the traffic administrators group access to every resource that is not system-admin only
		for(int i=0;i<allRes.length;i++)
		{
			if(!allRes[i].isSystemAdmin())
				addUserGroupToResource(user, GROUP_ADMINTRAFFIC, allRes[i], out);
		}
	}
	
	private void makeGroupsIntoResources(User user, MonitorDisplay out) throws Exception
	{
		//get all groups
		SiteGroupList groups = super.getService().getPs().getPsSitegroup().getSiteGroups(true, false, user);
		for(SiteGroup sg: groups)
		{
			try
			{
				super.getService().getSecurityBroker().addSGResource(user, sg);
			}
			catch(Exception ex)
			{
				error(out, "addResource", sg.getResourcename(), ex);
			}
		}
	}
	
	private void removeResource(User caller, String resName, MonitorDisplay out)
	{
		try
		{
			super.getService().getSecurityBroker().deleteResource(caller, resName);
		}
		catch(Exception ex)
		{
			// Delete failures for the two legacy names are not printed, with the names matched
			// ignoring case; failures for any other resource are printed.
			if(!(resName.equalsIgnoreCase(OLD_GUEST_MENU) || resName.equalsIgnoreCase(OLD_USERMAN)))
				error(out, "removeResource", resName, ex);
		}
	}
	
	private void addUserGroupToResource(User caller, String groupName, TrafficServerSecuredResource resource, MonitorDisplay out)
	{
		try
		{
			super.getService().getSecurityBroker().grant(caller, groupName, resource, true, true);
		}
		catch(Exception ex)
		{
			error(out, "addGroupToResource", groupName + ":" + resource.getId(), ex);
		}
	}
	private void addUsergroup(User caller, String groupName, String desc, MonitorDisplay out)
	{
		try
		{
			super.getService().getSecurityBroker().addUserGroup(caller, groupName, desc);
		}
		catch(Exception ex)
		{
			error(out, "addUsergroup", groupName, ex);
		}
	}
	private void addUserToGroup(User user, String userName, String groupName, MonitorDisplay out)
	{
		try
		{
			super.getService().getSecurityBroker().addUserToUserGroup(user, userName, groupName);
		}
		catch(Exception ex)
		{
			error(out, "addUserToGroup", userName + ":" + groupName, ex);
		}
	}

	/**
	 * Prints one error line made of the function, the parameters and the exception message
	 * separated by spaces, for example "addUsergroup guest" followed by the message.
	 */
	private void error(MonitorDisplay out, String function, String parameters, Exception ex)
	{
		out.printError(function + " " + parameters + " " +ex.getMessage());
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(super.getCommand(), "method");
		String keys[] = {"res", "init"};
		String info[] = {"Create resources: station groups and time filters will be converted into resources. Use this if some objects were imported without becoming resources.",
				"Initialize the system by creating the standard users, groups and resources. Use this when first setting up the application for advanced security."};
		out.printHelpParameter("method", ParamRequiredStatus.always, "", keys, info);
	}

}
