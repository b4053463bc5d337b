package com.wellalin.traffic.report.util;

import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Hourly tallies with, optionally, the sub-hourly tallies of the same period (sres is null when
 * they were not asked for). Written as the hourly tallies followed, when present, by a line
 * "subperiods" and the sub-hourly tallies.
 */
public class TallyResultCombined extends ReportResult {

	public HourlyTallyResult hres;

	public SubHourlyTallyResult sres;

	public TallyResultCombined() {
	}

	public TallyResultCombined(HourlyTallyResult hres, SubHourlyTallyResult sres) {
		this.hres = hres;
		this.sres = sres;
		if (hres != null) {
			setFromTime(hres.getFromTime());
			setToTime(hres.getToTime());
		}
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintWriter out = new PrintWriter(os);
		// hres must not be null. It comes first because readStream expects the hourly lines first.
		hres.write(out, EOL);
		// An unset sres is left out together with its marker, so reading gives sres null.
		if (sres != null && sres.isSet()) {
			out.print("subperiods" + EOL);
			sres.write(out, EOL);
		}
		out.flush();
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		hres = new HourlyTallyResult();
		// Both results share one reader. hres reads exactly the day lines its header gives,
		// leaving the next line for the marker check.
		hres.read(reader);
		sres = null;
		String line = reader.readLine();
		// Any line other than "subperiods", or the end of the stream, leaves sres null, and the
		// rest is not read.
		if (line != null && line.equals("subperiods")) {
			sres = new SubHourlyTallyResult();
			sres.read(reader);
		}
	}
}
