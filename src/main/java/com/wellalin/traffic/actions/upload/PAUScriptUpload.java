/*
 * Accepts uploaded PAU scripts, either singly or inside a zip, and copies each into the PAU log
 * directory. Each script is then run either in-process through the PAU service or by launching a
 * platform shell script. Request parameters choose internal or external execution and set the
 * options for an internal run. getPAUFiles lists the scripts left in that directory, pairs each
 * with its text log and station XML outputs, and sorts them newest first. PAUScriptEvent reports
 * the run date and duration from file modification times.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.ExecUtils;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.apputils.TreeCopy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PAUScriptUpload extends UploadableItem {
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		File file = files.get(0);
		if (file.getName().toUpperCase().endsWith(".ZIP")) {
			ArrayList<String> included = new ArrayList<String>();
			// Extracts next to the upload. included collects the extracted paths, and each one is
			// either run as a script, when its name ends in "pau" in any case, or deleted.
			unzip(file, file.getParent(), included, true);
			
			for (Iterator<String> iterator = included.iterator(); iterator.hasNext();) {
				String fileName = iterator.next();
				File pauFile = new File(fileName);
				if (fileName.toLowerCase().endsWith("pau"))
					receive(pauFile, request, meter);
				else
					pauFile.delete();
			}
			
			
			// For a zip, the per-script results are discarded and "ok" is returned.
			return "ok";
		} else 
			return receive(file, request, meter);
	}
	
	private boolean isWin() {
		String os = System.getProperty("os.name");
		os = os.toLowerCase();
		return (os.indexOf("win") > -1);
	}

	public String receive(File f, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		File pauDir = getService().getPAU().getLogDir();
		pauDir.mkdirs();

		String nameRoot = f.getName();
		// Drops the last three characters and re-adds a lowercase extension, so "Run1.PAU" becomes
		// "Run1." and then "Run1.pau".
		nameRoot = nameRoot.substring(0, nameRoot.length() - 3);
		
		File inFile = new File(pauDir, nameRoot + "pau");
		// Removes any earlier script with the same name so the copy replaces it; the uploaded file
		// itself is deleted once copied.
		inFile.delete();

		TreeCopy.copyFile(f, inFile);
		f.delete();
		
		// The defaults are an internal run, echoed commands, no station backup override, and a
		// stop after one script error.
		boolean execInternal = request.getParameter("internalorexternal", true);
		boolean echoCommands = request.getParameter("echocommands", true);
		boolean overridestationbackup = request.getParameter("overridestationbackup", false);
		int scriptErrorsBeforeExit = request.getParameter("exitaftererrors", 1);
		
		if (execInternal) {
			execInternal(inFile, request.getUser(), echoCommands, overridestationbackup, scriptErrorsBeforeExit, meter);
		} else {
			execExternal(inFile, pauDir);
		}
		return "ok";
	}

	private void execExternal(File inFile, File tempDir) throws Exception {
		File outFile = getService().getPAU().getOutputTXT(inFile);
		
		StringBuilder exeLine = new StringBuilder(getService().getConfiguration().getHome());
		exeLine.append("bin");
		exeLine.append(File.separatorChar);
		// The directory is the configured home plus "bin" and a separator, with forward slashes
		// converted to the platform separator; the script runs with it as the working directory.
		File exeDir = new File(exeLine.toString().replace('/', File.separatorChar));

		ExecUtils exec = new ExecUtils();
		exec.temporaryDirectory  = tempDir.getAbsolutePath();
		// On Windows the batch file is launched through start, and elsewhere pau.sh is run; both
		// receive the script path and the output log path.
		if (isWin()) {
		    String command = "start pau.bat " + inFile.getAbsolutePath() + " " + outFile.getAbsolutePath();
		    exec.exec(command, exeDir);
		} else {
		    String command = "./pau.sh " + inFile.getAbsolutePath() + " " + outFile.getAbsolutePath();
		    exec.exec(command, exeDir);
		}
	}

	public List<PAUScriptEvent> getPAUFiles() throws Exception {
		ArrayList<PAUScriptEvent> result = new ArrayList<PAUScriptEvent>();
		File f = getService().getPAU().getLogDir();
		File[] partialResult = f.listFiles();			
		// listFiles returns null when the directory is missing or unreadable, which gives an empty
		// list here.
		if (partialResult == null)
			return result;
		for (int i = 0; i < partialResult.length; i++) {
			if (partialResult[i].isFile() && partialResult[i].getName().endsWith(".pau")) {
			    PAUScriptEvent io = new PAUScriptEvent();
				io.sourceFile = partialResult[i];
				io.logFile = getService().getPAU().getOutputTXT(partialResult[i]);
				io.stationXML = getService().getPAU().getOutputStationXML(partialResult[i]);
				result.add(io);
			}
		}
		
		Collections.sort(result, new _PAUFileDateComparator());

		return result;
	}

	public class PAUScriptEvent {
		public File sourceFile;
		public File logFile;
		public File stationXML;
		public String userName;
		public String purpose;
		
		public long getDateRun() {
			return sourceFile.lastModified();
		}
		/**
		 * Gives the duration in milliseconds from the script copy to the last log write. For
		 * example, a script modified at 1000 and a log last written at 46000 give 45000. It
		 * returns 0 when logFile is null.
		 */
		public long getTimeToRun() {
			if (logFile != null)
				return logFile.lastModified() - sourceFile.lastModified();
			else
				return 0;
		}
		public String getTimeToRunFormatted() {
			TimeUtils.TimeElements ttr = TimeUtils.runTime(getTimeToRun());
			return ttr.toHMSExpanded();
		}
	}
	
	private class _PAUFileDateComparator implements Comparator<PAUScriptEvent> {
		public int compare(PAUScriptEvent o1, PAUScriptEvent o2) {
			// Sorts in descending order of modification time: if o2 is newer, diff is positive and
			// o1 sorts after it. Returning only the sign avoids casting the long difference to
			// int, which could overflow.
			long diff = o2.sourceFile.lastModified() - o1.sourceFile.lastModified();
			if (diff > 0)
				return 1;
			else if (diff < 0)
				return -1;
			else 
				return 0;
		}
	}

	private void execInternal(File inFile, User user, boolean echoCommands, boolean overridestationbackup, int scriptErrorsBeforeExit, WimnetProgressMeter meter) throws Exception {
		File outFile = getService().getPAU().getOutputTXT(inFile);
		getService().getPAU().runScript(inFile, outFile, user, echoCommands, overridestationbackup, scriptErrorsBeforeExit, meter);
	}
	

}
