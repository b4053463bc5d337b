/*
 * Writes the plain-text output to a file that the constructor opens, creating or truncating it,
 * and that printEnd closes.
 */
package com.wellalin.traffic.actions.pau.ui;

import java.io.File;
import java.io.PrintWriter;

public class LogFileMonitor extends PlainDisplay {

	private final File outFile;
	
	public LogFileMonitor(File outFile) throws Exception {
		super(new PrintWriter(outFile));
		this.outFile = outFile;
	}
	
	public File getFile() {
		return this.outFile;
	}
	
	@Override
	public void printEnd() {
		this.out.close();
	}
}
