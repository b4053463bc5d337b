/*
 * Dumps every period of a DailyRec as plain text, one line per intersection per period, listing
 * the id, hour, minute and channel=count pairs. Period index i is read as quarter hour i, so the
 * hour and minute labels assume 15-minute periods.
 */
package com.caldelin.wim.scats;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Iterator;

public class ScatsIO {

	public void printToFile(DailyRec data, String filename) throws Exception {
		// The finally block closes the file stream even if printing throws; each line has already
		// been flushed by the inner print.
		FileOutputStream fs = new FileOutputStream(filename);
		try {
			PrintStream ps = new PrintStream(fs);
			print(data.periods, ps);
		} finally {
			fs.close();
		}
	}
	
	public void print(QuarterHourRec[] rec, PrintStream ps) {
		for (int i = 0; i < rec.length; i ++) {
			QuarterHourRec block = rec[i];
			if (block == null) continue;
			Iterator<Integer> iter = block.getIds();
			while (iter.hasNext()) {
				QuarterHourIntersectionRec qhir = block.intersections.get(iter.next());
				// Index 37, for example, maps to hour 9, minute 15.
				print(block, qhir, ps, i / 4, 15*(i % 4));
			}
		}
	}
	
	private DecimalFormat df = new DecimalFormat("0");

	{
		// Numbers print with at least three digits, so hour 9 becomes 009 and a count of 5 becomes
		// 005.
		df.setMinimumIntegerDigits(3);
	}

	private void print(QuarterHourRec block, QuarterHourIntersectionRec rec, PrintStream ps, int hr, int mn) {
		if (rec == null) return;
		ps.println(formatRecord(block, rec, hr, mn));
		ps.flush();
	}
	
	private String formatRecord(QuarterHourRec block, QuarterHourIntersectionRec rec, int hr, int mn) {
		StringBuffer result = new StringBuffer();
		result.append(df.format(rec.intersectionid)); result.append(' ');
		result.append(df.format(hr));                 result.append(' ');
		result.append(df.format(mn));				  result.append(' ');
		int[] channels = rec.getAvailableChannels();
		for (int i = 0; i < channels.length; i ++) {
			result.append(channels[i]);				  result.append('=');
			result.append(df.format(rec.getChannelValue(channels[i]))); result.append(' ');
		}
		return result.toString();
	}
}
