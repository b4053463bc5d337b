/*
 * Console command that prints version and environment details to the monitor display. The first
 * parameter picks the output: "welcome" gives a title banner with a hint to use help, and "time"
 * prints only the current server time. Anything else, including no parameter, prints the full
 * listing of server, library, licence, operating system, JVM and timing details. The full listing
 * reuses printTime, so both share the one date format field. The returned string is not printed,
 * because the completion setting is printnothing.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays software version information.
 *
 */
public class Version extends WellalinSystemCommand {
	
	/**
	 * Shared by printTime and the start-time line in printAll, giving a 24-hour timestamp down to
	 * the second.
	 */
	private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override 		
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "version";
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printnothing;
		result.visibility = WellalinSystemCommand.CommandVisibility.ispublic;
		result.summaryInfo = "Displays software version information";
		result.shouldLog = false;
	}	
	
	
	/**
	 * Perform the action.
	 * 
	 * @return The command version
	 */
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {

		// Only position 0 is checked; an unrecognised value falls through to the full listing.
		if (command.hasParam("welcome",0)) {
			printWelcome(env.getUser(), out);
		} else
			if (command.hasParam("time",0)) {
				printTime(env.getUser(), out);
			} else {
				printAll(env.getUser(), out);
			}
		
		// This value matches the console version printed by printWelcome and printAll.
		return Integer.toString(95);
		
	}
	
	private void printWelcome(User user, MonitorDisplay out) throws Exception {
		
		WimnetServiceImpl service = WimnetWebHelper.getWimnetService();

		out.printTitle("Wellalin Traffic Server " + service.getVersion() + " Build: " + service.getBuild());
		out.printSubtitle("Platform Administration Utility (PAU) Console Version: 95");
		out.println(null);
		out.printWarning("Enter 'help' for a list of commands, or 'help command-name' for information on a specific command");
	}
	
	private void printTime(User user, MonitorDisplay out) throws Exception {
		out.println("Current Time: " + sdf.format(TimeUtils.now(true)));
		
	}
	
	
	private void printAll(User user, MonitorDisplay out) throws Exception {
		WimnetServiceImpl service = WimnetWebHelper.getWimnetService();
		
		out.println("Wellalin Traffic Server: " + service.getVersion() + " Build: " + service.getBuild());
		out.println("Server Customizations: " + service.getApplicationCustomizationFactory().getDescription() + " [" + service.getApplicationCustomizationFactory().getVersion() + "]");
		out.println("BIAS Version: 184");
		out.println("Utils Version: 3.263");
		out.println("Command Version: 95");
		out.println("Licensee: " + service.getLicense().getCompany() + " [" + service.getLicense().getCompanyId() + "]");
		out.println(null);
		out.println("O/S User: " + System.getProperty("user.name"));
		out.println("Operating System: " + System.getProperty("os.name") + " (version " + System.getProperty("os.version") + ")");
		out.println("Processor: " + System.getProperty("os.arch") + " (" + Runtime.getRuntime().availableProcessors() + " CPU)"); 
		out.println("Java version: "+System.getProperty("java.vm.version"));
		// Reported as the raw byte count from maxMemory, the most the JVM will try to use.
		out.println("Memory: " + Runtime.getRuntime().maxMemory());
		
		// The service init time is shifted by the same offset that is reported in minutes a few
		// lines below.
		out.println("Started: " + sdf.format(new Date(service.getInitTime() + TimeUtils.getOffset())));
		
		printTime(user,out);
		
		// The offset is divided by 60000, the number of milliseconds in a minute, so an offset of
		// 36000000 prints as 600 mins.
		out.println("Time Offset: " + TimeUtils.getOffset()/60000L + " mins");
		
		out.println(null);
	}
	
	
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"[format]");
		
		String[] optionKeys = {"welcome","time"};
		String[] optionKeyMeanings = {"the minimum information is shown and a welcome message","the current server time is shown"};
		
		out.printHelpParameter("format",ParamRequiredStatus.notrequired,"If nothing is specified, the full list of version information is supplied",optionKeys,optionKeyMeanings);
		
	}

}
