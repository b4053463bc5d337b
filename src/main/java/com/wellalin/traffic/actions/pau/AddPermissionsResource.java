/*
 * Handles two operations under one command name and returns ok in both cases. With the resource
 * name ACCESS it activates or suspends a user account. Otherwise it passes the acting user,
 * resource name, group description and read and write flags to the security broker's grant.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class AddPermissionsResource extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "grant";
		result.summaryInfo="Grants or denies a user group permissions to a resource, or activates/suspends an account";
		result.isLongRunning=false;
		result.visibility=CommandVisibility.needsupport;
		result.returnValue = "Resource Id";
	}

	/**
	 * Compared case-sensitively with the first parameter, so "access" in lower case is treated as
	 * an ordinary resource name.
	 */
	private String ACCESS_FUNCTION = "ACCESS";
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter)  throws Exception {
		String resName=command.getParam(0);
		
		if (resName.equals(ACCESS_FUNCTION)) {
			//activate or suspend the named user account
			super.getService().getSecurityBroker().setUserActiveStatus( command.getParam(1), command.getParamAsBoolean(2, true));
		}else {
			String userGroupDesc=command.getParam(1);
			// Absent read or write flags count as false, so giving only resname and usergroup
			// passes false for both.
			boolean read=command.getParamAsBoolean(2, false);
			boolean write=command.getParamAsBoolean(3, false);
			super.getService().getSecurityBroker().grant(env.getUser(), resName, userGroupDesc, read, write);
		}
		return "ok";
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(this.getCommand(), "ACCESS,username,activestatus");
		out.println("Grants or suspends access to the user account");
		out.printHelpConstant
		("ACCESS", "Invoke a user account access function");
		out.printHelpParameter("username", ParamRequiredStatus.always, "The user account name");
		out.printHelpParameterAsBoolean("activestatus", ParamRequiredStatus.notrequired, "Determines whether to activate or suspend the user's account", "User is granted access to the account (default)", "User account is suspended");
		out.printCommandSyntax(this.getCommand(), "resname,usergroup,read,write");
		out.println("Grants read or write access to a group for a resource");
		out.printHelpParameter("resname", ParamRequiredStatus.always, "The name of the resource");
		out.printHelpParameter("usergroup", ParamRequiredStatus.always, "The description of the user group");
		out.printHelpParameterAsBoolean("read", ParamRequiredStatus.always, "Boolean value indicating whether to grant or revoke read access", "Grant read access", "Revoke read access");
		out.printHelpParameterAsBoolean("write", ParamRequiredStatus.notrequired, "Indicates whether to grant or revoke write access", "Grant write access", "Revoke write access");
		
		
		out.printExample(this.getCommand(), "traffic_maps,Admin,true,false", "Grants the 'Admin' user group read access and revokes write access on the resource 'traffic_maps'", null);
		
		
	}

}
