/*
 * Script command that assigns a script variable when given a value, or returns the variable's
 * current value when given only a name; its help text also lists the dynamic environment
 * variables, split into read-only and read/write groups.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;

public class SetVariable extends WellalinSystemCommand {


	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "set";
		result.summaryInfo = "Set a script variable"; 
		result.shouldLog = false;
		result.returnValue = "Set value";
		result.isLongRunning = false;
	}

	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception  {
		String varName = command.getParam(0);
		// Stays null when the second parameter is absent or cannot be read, which turns the call
		// into a lookup instead of an assignment.
		String varValue = null;
		try {
			varValue = command.getParam(1);
		} catch (Exception e) {
			// dont care
		}
		if (varValue != null) {
			env.setVariable(varName, varValue);
		} else {
			varValue = env.getVariable(varName);
		}
		// Returns either the value just set or the stored value, which the framework then prints
		// as the result.
		return varValue;
	}

	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(super.getCommand(),"name,value");
		out.println("This command is only relevant in the body of a script file");
		out.println("If you do not enter a 'value' the current value of the variable defined by 'name' will be displayed");
		// The examples use the current year, so the expansion shown matches what a script run now
		// would produce.
		int year = TimeUtils.currentYear();
		out.printExample(super.getCommand(), "thisyear,"+year, "Sets a variable called 'thisyear' to the value '"+year+"'", null);
		out.printExample(super.getCommand(), "thisyear", "Prints the value of the variable 'thisyear'", null);
		out.println("After the variable is declared it can be used in the remaining body of the script by enclosing it with '%'");
		String expanded="newsurveyproject "+year+"_01,ACR^"+year+"^District^01,admin,X,"+year+",txdotacsv,01";
		out.printExample("newsurveyproject", "%thisyear%_01,ACR^%thisyear%^District^01,admin,X,%thisyear%,txdotacsv,01", "Assuming the value of 'thisyear' has been set to '"+year+"' this expands to:", expanded);
		out.printSubtitle("Dynamic Environment Variables");
		out.println("There are several dynamic environment variables that are computed dynamically each time the value of the variable is expanded.");
		// Both loops walk the same enum values; read-only codes are printed first, then the rest.
		ScriptExecutionEnvironment.VariableCode[] codes = ScriptExecutionEnvironment.VariableCode.values();
		out.println("Read-only variables");
		for (ScriptExecutionEnvironment.VariableCode c : codes) {
			if (c.isReadOnly()) {	
				out.printHelpParameter("%"+c.getId()+"%", c.getDescription());
			}
		}
		out.println("Read/Write variables");
		for (ScriptExecutionEnvironment.VariableCode c : codes) {
			if (!c.isReadOnly()) {
				out.printHelpParameter("%"+c.getId()+"%", c.getDescription());
			}
		}
	}
	

	
}
