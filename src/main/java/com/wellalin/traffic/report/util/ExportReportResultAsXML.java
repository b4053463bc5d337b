/*
 * Emits the buffered temporary file line by line into a PrintWriter, so an export result can be
 * written wherever an XML result is expected.
 */
package com.wellalin.traffic.report.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;

public class ExportReportResultAsXML extends ExportReportResult implements XMLReportResult {

	public ExportReportResultAsXML() throws Exception {
		super();
	}

	public ExportReportResultAsXML(String tempfilename) throws Exception {
		super(tempfilename);
	}

	public void writeXML(PrintWriter out) throws Exception {
		FileReader fir = new FileReader(getFilename());
		BufferedReader br = new BufferedReader(fir);
		try {
			// Each line is re-ended by out.println, so the file's own line separators are
			// replaced.
			while (br.ready()) {
				out.println(br.readLine());
				out.flush();
			}
		} finally {
			br.close();
		}
	}
}
