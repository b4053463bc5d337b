/*
 * Creates a user group unless a group with the same description already exists. The description is
 * checked against every group in the realm, ignoring case, and a match ends the command with no
 * result and no change. Otherwise the group type is resolved, and the security broker creates the
 * group and supplies the new ID that is returned.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.GroupList;
import bias.security.User;

import com.wellalin.traffic.TrafficServerSecurityBroker;
import com.wellalin.traffic.WimnetProgressMeter;

public class AddUserGroup extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command="addusergroup";
		result.summaryInfo="Creates a new user group";
		result.isLongRunning=false;
		result.visibility=CommandVisibility.ispublic;
		result.printResultOnCompletion=CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		String userGroupDesc=command.getParam(0);
		GroupList groups=super.getService().getApplication().getRealm().getElementManager().getGroups();
		// Case is ignored, so "Drivers" and "drivers" count as duplicates.
		for(int i=0;i<groups.size();i++){
			if(groups.get(i).getDescription().equalsIgnoreCase(userGroupDesc)){
				//group with given description already exists
				return null;
			}
		}
		
		final TrafficServerSecurityBroker.UserGroupType newGroupType;
		TrafficServerSecurityBroker.UserGroupType newGroupType1;
		// Any failure here, such as a missing second parameter or a name that is not a
		// UserGroupType constant, falls back to otheruser instead of aborting.
		try{
			newGroupType1=TrafficServerSecurityBroker.UserGroupType.valueOf(command.getParam(1));
		}catch(Exception e){
			newGroupType1=TrafficServerSecurityBroker.UserGroupType.otheruser;
		}
		newGroupType=newGroupType1;
		// The group is created on behalf of the script's user, and its numeric ID is returned as
		// text.
		int groupID=super.getService().getSecurityBroker().addUserGroup(env.getUser(),newGroupType,userGroupDesc);
		return Integer.toString(groupID);
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"groupdesc,grouptype");
		out.printHelpParameter("groupdesc", ParamRequiredStatus.always, "Description of the new user group");
		out.printHelpParameter("grouptype", ParamRequiredStatus.notrequired, "Identifier of a user group type", "User group type", TrafficServerSecurityBroker.UserGroupType.values());
}
}
