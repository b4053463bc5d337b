package com.wellalin.traffic.report.util;

import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A result that has no stream form: both directions are no-ops.
 */
public class SimpleReportResult extends ReportResult {
	
	@Override
	public void readStream(InputStream in) throws Exception {
		// CAUTION: This will not read any stream.
	}
	@Override
	public void writeStream(final OutputStream os, final String eol)
			throws Exception {
		// nothing is written
	}
}
