/*
 * Command "pauexec" that runs a PAU script file through the service's script runner in the current
 * execution environment and returns the runner's integer result as text.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;

public class ExecPAUInternal extends WellalinSystemCommand
{
	@Override
    public void initInfo(WellalinSystemCommandInfo result)
    {
		result.command = "pauexec";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo = "Executes a PAU script file";
		result.returnValue = "Operations performed";
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }	

	@Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
    {
		final File inFile = new File(command.getParam(0));
		// The error limit is optional: if reading or parsing the second parameter throws, the
		// exception is swallowed and env.scriptErrorsBeforeExit keeps whatever value it already
		// had.
		try
		{
			env.scriptErrorsBeforeExit = command.getParamAsInt(1);
		}
		catch (Exception e)
		{
			// ignore
		}
		// The script runs with the same env, so the error limit set above applies to it.
		int result = super.getService().getPAU().runScript(inFile, env, meter);
		return Integer.toString(result);
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out)
    {
    	out.printCommandSyntax(this.getCommand(), "paufile,scripterrors");
        out.printHelpParameter("paufile", ParamRequiredStatus.always, "The full path to a PAU file");
        out.printHelpParameter("scripterrors", ParamRequiredStatus.notrequired, "The number of errors allowed before terminating the script file. If less than 1, no errors will cause failure");
    }
}
