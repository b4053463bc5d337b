/*
 * Command that repairs a PRN text file in place when its fourth line starts with a known bad
 * prefix. doPerform takes the path from the first command parameter. fixFile loads every line,
 * tests index 3 and, on a match, overwrites that line with a fixed replacement and writes the
 * whole list back. The result is "true" if the file was rewritten and "false" if it was left
 * alone.
 */
package gov.miteza.traffic;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class CorrectWVPrnHeader extends WellalinSystemCommand {

	private static final String ERROR_SYMPTOM = "        000001 01";
	private static final String REPLACEMENT_LINE = "01 01        0000                                                                       ";
	/**
	 * A file with fewer than four lines makes fixFile's get throw IndexOutOfBoundsException.
	 */
	private static final int BAD_LINE = 3; // zero based
	
	@Override
	public void initInfo(WellalinSystemCommandInfo se) {
		se.command="fixwvprn";
		se.summaryInfo="Corrects the STS prn header";
		se.contextInfo="Use this command to correct a prn file that has extra spaces in line 3 of the header";
		se.returnValue=null;
		se.isLongRunning=false;
		se.printResultOnCompletion=CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		File fileName = new File(command.getParam(0));
		return Boolean.toString(fixFile(fileName));
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(this.getCommand(), "filename");
		out.printHelpParameter("file", ParamRequiredStatus.always, "The full path to the file");
	}
	private ArrayList<String> loadFile(File f) throws Exception { 
		ArrayList<String> result = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			// Reading stops once the reader reports no input ready without blocking.
			while (br.ready()) {
				result.add(br.readLine());
			}
		} finally {
			br.close();
		}
		return result;
	}
	private void printFile(File f, ArrayList<String> data) throws Exception {
		// Opening a PrintWriter on the file truncates it, so every loaded line must be written
		// back.
		PrintWriter pw = new PrintWriter(f);
		try {
			for (String s : data) {
				pw.println(s);
				pw.flush();
			}
			// PrintWriter swallows IOExceptions, so checkError is the only way a failed write
			// surfaces here.
			if (pw.checkError()) {
				throw new IOException("Error writing file " + f);
			}
		} finally {
			pw.close();
		}
	}
	private boolean fixFile(File inpF) throws Exception {
		ArrayList<String> fileData = this.loadFile(inpF);
		// The match is on the prefix only, and the whole line, including any trailing text, is
		// replaced by REPLACEMENT_LINE.
		if (fileData.get(BAD_LINE).startsWith(ERROR_SYMPTOM)) {
			fileData.set(BAD_LINE, REPLACEMENT_LINE);
			printFile(inpF, fileData);
			return true;
		}
		return false;
	}
}
