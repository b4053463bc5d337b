/*
 * Keeps a process's run log as an append-only text file, with a separate error file beside it.
 * recordRun appends one line per event: a status code, a timestamp and optional text, separated by
 * '|'. getRunTimes parses those lines back into ProcessEvent objects. getLastRuntime relies on the
 * log file's modification time, which each append updates. The error file is only checked and read
 * here, through BPMErrorInfo.
 */
package com.wellalin.traffic.bp;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.apputils.StackTrace;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActionHistory {

	private final File lastRunFile, errorFile;

	public ActionHistory(File history, File errorFile) {
		lastRunFile = history;
		this.errorFile = errorFile;
	}

	public long getLastRuntime() {
		// File.lastModified yields 0 when the log does not exist, so a process that never ran gets
		// just the TimeUtils offset.
		return lastRunFile.lastModified() + TimeUtils.getOffset();
	}

	public enum ProcessEventStatus {
		started, completed, error
	};

	public class ProcessEvent {
		public long time;
		public ProcessEventStatus startOrStop;
		public String otherInfo;
	}

	/**
	 * Seconds precision: a time recorded with milliseconds reads back truncated to the whole
	 * second.
	 */
	private SimpleDateFormat sdf = TimeUtils
			.simpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public ArrayList<ProcessEvent> getRunTimes() throws Exception {
		ArrayList<ProcessEvent> result = new ArrayList<ActionHistory.ProcessEvent>();
		if (!lastRunFile.exists())
			return result;

		FileReader fr = new FileReader(lastRunFile);
		BufferedReader br = new BufferedReader(fr);
		try {
			while (br.ready()) {
				String line = br.readLine();
				if (line != null) {
					ProcessEvent item = new ProcessEvent();
					int pos = line.indexOf('|');
					// A line with no '|', or one starting with it, is taken as a bare timestamp
					// and counted as a start.
					if (pos > 0) {
						String[] fields = StringTool.split(line, '|');
						// The code is the enum ordinal: 0 is started, 1 completed, 2 error; any
						// other number throws.
						item.startOrStop = ProcessEventStatus.values()[Integer
								.parseInt(fields[0])];
						item.time = sdf.parse(fields[1]).getTime();
						item.otherInfo = fields[2];
					} else {
						item.startOrStop = ProcessEventStatus.started;
						item.time = sdf.parse(line).getTime();
					}
					result.add(item);
				}
			}
		} finally {
			br.close();
		}

		return result;
	}

	public void recordRun(long time, int startStopErrorDebug, String other)
			throws Exception {

		PrintWriter pw = new PrintWriter(new FileWriter(lastRunFile, true));
		try {
			// A null other still leaves the trailing '|', so every written line contains two
			// separators.
			pw.print(startStopErrorDebug + "|" + sdf.format(new Date(time))
					+ "|");
			if (other != null)
				pw.print(other);
			pw.println();
			pw.flush();
		} finally {
			pw.close();
		}
	}

	public boolean hasError() {
		return errorFile.exists();
	}

	public StackTrace getError() throws IOException {
		return BPMErrorInfo.read(errorFile);
	}

	public File getErrorFile() {
		return errorFile;
	}

}
