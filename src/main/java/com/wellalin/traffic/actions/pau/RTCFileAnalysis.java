/*
 * Registers an experimental, long-running command that is not logged and prints nothing on
 * completion. doPerform builds a File from the first parameter and passes it, together with the
 * third parameter, to doRTCOrganize, then returns null.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;

/**
 * This will operate on RTC files
 *
 */
public class RTCFileAnalysis extends WellalinSystemCommand
{
	protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command="rtcdataop";
		result.visibility=CommandVisibility.experimental;
		result.summaryInfo="Organize RTC files by year";
		result.returnValue=null;
		result.isLongRunning=true;
		result.shouldLog=false;
		result.printResultOnCompletion=CompletionPrintOperation.printnothing;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		// The help example passes "2013 RTC" as a single parameter.
		out.printExample(this.getCommand(), "2013 RTC" , "Convert RTC files in the 2013 datasource",null);

	}
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception
	{
		// The first parameter is treated as a directory path.
		File dir=new File(command.getParam(0));
		this.doRTCOrganize(dir,command.getParam(2),out);
		return null;
	}
	private void doRTCOrganize(File dir,String otherThing,MonitorDisplay out) throws Exception
	{
	}

}
