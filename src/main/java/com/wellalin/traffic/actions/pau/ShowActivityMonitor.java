/*
 * Command that prints each progress meter held by the service's activity monitor, as one header
 * line per meter followed by a line for each of its events, and warns when the monitor holds no
 * meters.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.ActivityEvent;
import com.wellalin.traffic.WimnetProgressMeter;

import java.util.Iterator;

public class ShowActivityMonitor extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "showactivity";
		result.visibility = WellalinSystemCommand.CommandVisibility.ispublic;
		result.summaryInfo = "Displays the Traffic Server activity monitor";
		result.contextInfo="Used to inspect long running processes";
		result.shouldLog = false;
		result.returnValue=null;
		result.isLongRunning=false;
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printnothing;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		Iterator<WimnetProgressMeter> it = super.getService().getMonitor().iterator();
		int count=0;
		while (it.hasNext()) {
			printMeter(it.next(), consoleOut);
			// Counts every meter the iterator returns, including those printMeter skips as not
			// visible, so the warning appears only when the monitor is empty.
			count++;
		}
		if (count == 0)
			consoleOut.printWarning("There are no current activities");
		return null;
	}

	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(super.getCommand(),null);
	}

	
	
	
	public void printMeter(WimnetProgressMeter meter, MonitorDisplay out) throws Exception
	{
		// Hidden meters print nothing, not even a header.
		if (!meter.visible())
			return;

		out.println("# "+meter.getId()+" Started: "+meter.getDuration()+" By: "+meter.getUser()+" Completed: "+meter.getPercentComplete()+"%");
		Iterator<ActivityEvent> it = meter.events();
		while (it.hasNext()) {
			ActivityEvent event = it.next();
			out.println("- Activity: "+event.action+" Started: "+event.getDuration()+" Parameter: "+event.parameter);			
		}
	}

}
