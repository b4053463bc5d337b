/*
 * Implements the "gcusers" command, which enables or disables SOLVEDEX credential login for a
 * user. The first parameter picks a Param1 action, and the username in parameter 1 is passed to
 * the matching security broker method. The count that method returns becomes the command result.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;

public class ManageGCUser extends WellalinSystemCommand{

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "gcusers";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Manages the SOLVEDEX user store";
		result.returnValue = null;
	}


	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		// Prints the syntax for every Param1 constant before detailing gcallow.
		out.printHelpMultipleCommandSyntax(Param1.values(), true);
		
		out.printCommandSyntax(getCommand(), Param1.gcallow + ",username");
		out.printHelpConstant(Param1.gcallow);
		out.println("Allows the given user the right to use their SOLVEDEX user credentials to login");
				
		
	}
	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {

		// valueOf is case-sensitive, so parameter 0 must be exactly "gcallow" or "gcremove"; any
		// other text throws IllegalArgumentException.
		Param1 param1 = Param1.valueOf(command.getParam(0));
		switch(param1){
		case gcallow:{
			// The broker's integer result is returned as a decimal string, for example 1 becomes
			// "1".
			int users =  super.getService().getSecurityBroker().assignWellalinUserToGCUser(command.getParam(1));
			return Integer.toString(users);
		}
		case gcremove:{
			int users =  super.getService().getSecurityBroker().removeWellalinUserFromGCUser(command.getParam(1));
			return Integer.toString(users);
		}
		}
		// Reached only by a Param1 constant that has no case in the switch; both current constants
		// return inside the switch.
		return null;
	}

	

	/**
	 * Its constants supply both the action names that valueOf parses and the text shown in help;
	 * getId returns the constant name.
	 */
	static enum Param1  implements NameDescriptionInterface {
		gcallow("Allows the user to sign in using their SOLVEDEX credentials"), gcremove("Prevents the user from signing using their SOLVEDEX credentials");


		private Param1(String d){
			this.desc = d;
		}
		private String desc;

		
		public String getId(){return name();}
		public String getDescription() {return desc;}
	}

	

}
