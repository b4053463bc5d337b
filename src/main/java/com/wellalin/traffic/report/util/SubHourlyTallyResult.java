package com.wellalin.traffic.report.util;

import com.ixnovia.io.XMLWriter;

import java.io.PrintWriter;
import java.util.Properties;

/**
 * Tallies by period shorter than an hour (e.g. 96 periods of 15 minutes a day); the number of
 * periods is set with set(from, to, periodsPerDay) once the period length is known.
 */
public class SubHourlyTallyResult extends TallyResult {

	/**
	 * Writes a subhourlytally element with one day element per day holding one period element per
	 * period.
	 */
	@Override
	public void writeXML(PrintWriter out) throws Exception {
		XMLWriter writer = new XMLWriter(out);
		Properties props = new Properties();
		// The days and periods attributes give how many day and period elements follow.
		props.setProperty("days", Integer.toString(getDays()));
		props.setProperty("periods", Integer.toString(getSubPeriods()));
		writer.writeOpenTag("subhourlytally", props);
		for (int day = 0; day < getDays(); day++) {
			props.clear();
			props.setProperty("value", Integer.toString(day));
			writer.writeOpenTag("day", props);
			// Every period is written, those without a result too. Unlike the stream format, this
			// XML does not mark which periods hold a result.
			for (int p = 0; p < getSubPeriods(); p++) {
				props.clear();
				props.setProperty("value", Integer.toString(p));
				writer.writeOpenTag("period", props);
				writer.write(Long.toString(get(day, p).getNumber()));
				writer.writeCloseTag("period");
			}
			writer.writeCloseTag("day");
		}
		writer.writeCloseTag("subhourlytally");
		writer.flush();
	}
}
