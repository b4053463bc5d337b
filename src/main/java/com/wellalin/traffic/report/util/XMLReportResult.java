package com.wellalin.traffic.report.util;

import java.io.PrintWriter;

/**
 * A result that can write its data as XML, e.g. for the XML services.
 */
public interface XMLReportResult {

	/**
	 * Implementers write their data to the writer given.
	 */
	void writeXML(PrintWriter out) throws Exception;
}
