/*
 * Command "execos" that runs either a SQL file or an operating-system command line and captures
 * the output in a new file in the environment's temp folder, returning that file's absolute path.
 * Access to the DATABASE resource is checked first for every variant. The first parameter picks
 * the mode: "SQL" saves query results as CSV, "SQLINSERT" passes the file to the helper's
 * executeFile, and any other value is treated as a program name whose remaining parameters become
 * its arguments.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.ExecUtils;
import com.wellalin.traffic.tagext.laf.NativeSQLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ExecOS extends WellalinSystemCommand
{
	@Override
    public void initInfo(WellalinSystemCommandInfo result)
    {
		result.command = "execos";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Executes a command: OS, SQL, SQLINSERT";
		result.returnValue = "Output";
		result.shouldLog = true;
		result.since = 71;
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }	

	@Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
    {
		super.getService().getSecurityBroker().assertAccess(env.getUser(), false, TrafficServerSecuredResource.DATABASE);
		
		final File outputFile = new File(env.getTempFolder(), super.getService().uniqueId() + ".txt");

		final String cmdName = command.getParam(0);
		if (cmdName.equals("SQL"))
		{
			// For both SQL modes the second parameter is an offset resolved to a SQL file via
			// getAbsoluteFile; the int results returned by the helper methods are not used here.
			TrafficServerDirectoryOffset tsdl = TrafficServerDirectoryOffset.createAsOffset(command.getParam(1));
			execSQLSingle(tsdl, outputFile, meter);
		}
		else if (cmdName.equals("SQLINSERT"))
		{
			TrafficServerDirectoryOffset tsdl = TrafficServerDirectoryOffset.createAsOffset(command.getParam(1));
			execSQLMulti(tsdl, outputFile, meter);
		}
		else
		{
			execOS(cmdName, command, outputFile);
		}

		return outputFile.getAbsolutePath();
    }

	private int execSQLSingle(TrafficServerDirectoryOffset tsdl, File outputFile, WimnetProgressMeter meter) throws Exception
	{
		NativeSQLHelper sqlExec = super.getService().createNativeSQLHelper(meter.getUser());
		meter.setAddProgressUpdatesToHistory(false);
		return sqlExec.execAndSaveAsCSV(tsdl.getAbsoluteFile(), outputFile, meter.createCounter(1000));
	}
	
	private int execSQLMulti(TrafficServerDirectoryOffset tsdl, File outputFile, WimnetProgressMeter meter) throws Exception
	{
		NativeSQLHelper sqlExec = super.getService().createNativeSQLHelper(meter.getUser());
		return sqlExec.executeFile("wellalin", tsdl.getAbsoluteFile(), outputFile);
	}

	private void execOS(String cmdName, PAUCommandStructure command, File outputFile) throws Exception
	{
		// Assemble the command to use
		StringBuilder cmd = new StringBuilder(cmdName);
		// Parameters from index 1 on are joined with single spaces, so "ls", "-l", "/tmp" yields
		// "ls -l /tmp"; no quoting is added.
		for (int i = 1; i < command.numberOfParams(); i++)
		{
			cmd.append(' ');
			cmd.append(command.getParam(i));
		}

		// Execute the command and write output to file
		final PrintStream fis = new PrintStream(new FileOutputStream(outputFile));
		try
		{
			ExecUtils exec = new ExecUtils();
			exec.exec(cmd.toString(), null, 10000L, true, outputFile.getParentFile().getAbsolutePath(), fis);
		}
		finally
		{
			// Closing in finally releases the stream even when exec throws, and flushes it so the
			// length check below sees every written byte.
			fis.close();
		}
		
		// delete the output file if it is empty
		if (outputFile.length() == 0L)
		{
			// Only a zero-length result is removed; doPerform still returns the path.
			outputFile.delete();
		}
	}
	
    @Override
    public void printHelpUsage(User user, MonitorDisplay out)
    {
    	out.printCommandSyntax(this.getCommand(), "cmd,param1,...");
        out.printHelpParameter("cmd", ParamRequiredStatus.always, "The executable program");
        out.printHelpParameter("param1", ParamRequiredStatus.depends, "The first parameter");
    }
}
