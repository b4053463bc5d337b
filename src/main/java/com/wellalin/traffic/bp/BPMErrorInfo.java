/*
 * Writes an exception's stack trace to a text file and later reads that file back as a StackTrace.
 */
package com.wellalin.traffic.bp;

import com.ixnovia.apputils.StackTrace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Handle the current error, storing it in the filesystem and extracting it
 * there later
 */
public class BPMErrorInfo {

	private final Exception lastError;

	public BPMErrorInfo(Exception ex) {
		lastError = ex;
	}

	public void saveTo(File f) throws Exception {
		// PrintWriter(File) truncates the file, so each save replaces any earlier error.
		PrintWriter errOut = new PrintWriter(f);
		try {
			lastError.printStackTrace(errOut);
			errOut.flush();
		} finally {
			errOut.close();
		}
	}

	public static StackTrace read(File error) throws IOException {
		// A missing file means no error, signalled by null.
		if (!error.exists())
			return null;

		BufferedReader br = new BufferedReader(new FileReader(error));
		try {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				// Lines are rejoined with CRLF whatever separator the file used.
				sb.append("\r\n");
				line = br.readLine();
			}
			return new StackTrace(sb.toString());
		} finally {
			br.close();
		}
	}

}
