/*
 * Spools report text into a temporary file and later copies that file's bytes to an output stream.
 * The filename constructor opens the file for writing with a PrintWriter on top. Text goes in
 * through getWriter or getFileOutputStream, then closeWriter runs, then writeStream copies the
 * file. readFile instead points at a named file without opening any stream, and deleteCache
 * removes whichever file is current.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.apputils.TreeCopy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
*   Buffers report output in a temporary file and copies it to an output stream on demand.
*/
public class ExportReportResult extends ReportResult {

	private FileOutputStream fos;
	private PrintWriter writer;
	private File file;
	private boolean writeread = true;

	/**
	 * Leaves file null, so getFilename, writeStream and deleteCache need readFile to run first.
	 */
	public ExportReportResult() {}

	public ExportReportResult(String tempfilename) throws Exception {
		initWrite(new File(tempfilename), true);
	}

	private void initWrite(File tempfile, boolean createPrintWriter) throws Exception {
		writeread = true;
		file = tempfile;
		fos = new FileOutputStream(file);
		if (createPrintWriter) {
			writer = new PrintWriter(fos);
		}
	}

	private void initRead(File tempfile) throws Exception {
		writeread = false;
		file = tempfile;
		writer = null;
	}

	public String getFilename() {
		return file.getAbsolutePath();
	}

	public PrintWriter getWriter() {
		return writer;
	}

	public FileOutputStream getFileOutputStream() {
		return fos;
	}

	/**
	 * PrintWriter buffers, so this must run before writeStream or the copy can miss text. Closing
	 * it also closes fos. After readFile the writer is null and this does nothing.
	 */
	public void closeWriter() throws Exception {
		if (writer != null) {
			writer.flush();
			writer.close();
		}
	}

	public void readFile(String value) throws Exception {
		initRead(new File(value));
	}

	public void readStream(InputStream in) throws Exception {
		//do nothing
	}

	public void writeStream(OutputStream out, String EOL) throws Exception {
		TreeCopy.copyFile(file, out);
	}

	public void deleteCache() {
		file.delete();
	}
}
