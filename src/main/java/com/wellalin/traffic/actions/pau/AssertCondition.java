/*
 * A script command that checks one named condition against an expected value and stops the script
 * when they differ. doPerform parses the condition name, and testCondition compares the expected
 * text with a live value from the server configuration or the script environment. The outcome is
 * returned as "true" or "false". On failure the environment is stopped with a message, and "false"
 * is still returned.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;

public class AssertCondition extends WellalinSystemCommand{

	enum ConditionType implements NameDescriptionInterface{
		serverid("Server environment name"),
		databasetype("Database type"),
		lastresult("Last result"),
		lastresultsuccess("Last result succeeded"),
		pauversion("PAU Command interpreter version");
		
		private String desc;
		private ConditionType(String d){
			desc=d;
		}
		
		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return desc;
		}
	}
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command="assert";
		result.summaryInfo="Asserts that a condition is true and causes script execution to terminate if not";
		result.contextInfo="This command is only relevant in the body of a script file";
		result.returnValue="Assertion test result";
		result.visibility=CommandVisibility.experimental;
		result.printResultOnCompletion=CompletionPrintOperation.printreturnvalue;
		result.isLongRunning=false;
		result.shouldLog=false;
	}
	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		
		// The name must match a constant exactly, including case, or valueOf throws
		// IllegalArgumentException, so an unknown condition fails the command itself rather than
		// the assertion.
		ConditionType conditionType=ConditionType.valueOf(command.getParam(0));
		String value=command.getParam(1);
		
		boolean result=testCondition(env,conditionType,value);
		
		if(!result){
			// The message shows the condition ID and the expected value, not the actual value that
			// failed to match.
			env.stop("Assertion failed: "+conditionType.getId()+" <> "+value);
		}
		
		return Boolean.toString(result);
	}
	
	/**
	 * Every comparison ignores case, so "TRUE" matches a success check, and a database type
	 * matches its enum name written in any case.
	 */
	private boolean testCondition(ScriptExecutionEnvironment env,ConditionType conditionType,String value) throws Exception{
		switch (conditionType) {
		case serverid:
			return value.equalsIgnoreCase(super.getService().getConfiguration().getServerId());
		case databasetype:
			return value.equalsIgnoreCase(super.getService().getConfiguration().getWellalinCoreDBType().name());
		case lastresult:
			return value.equalsIgnoreCase(env.getLastResult());
		case lastresultsuccess:
			// The error flag is negated and turned into "true" or "false", so an expected value of
			// true asserts that the last command succeeded.
			return value.equalsIgnoreCase(Boolean.toString(!env.lastResultHadError()));
		case pauversion:
			// The expected value is compared with a fixed interpreter version number written in
			// the code.
			return value.equalsIgnoreCase(Integer.toString(95));
		// This branch is reached only by a constant not listed above, and such a condition passes
		// without a check.
		default:
			return true;
		}
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "condition,value");
		out.printHelpParameter("condition", ParamRequiredStatus.always, "Type of condition to check", null, ConditionType.values());
		out.printHelpParameter("value", ParamRequiredStatus.always, "Expected value");

		out.println("If the value does not match, the script will terminate with an error");
	}
}
