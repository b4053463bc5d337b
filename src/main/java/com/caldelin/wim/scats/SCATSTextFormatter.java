/*
 * Writes a daily SCATS traffic-count report as fixed-width text. It starts with a header naming
 * the site, date and detector channels, prints one line per interval with each channel's count and
 * a total, and ends with a line of AM and PM peak hours and the daily total. print chooses between
 * printing the file's intervals as they are and merging 5-minute periods into quarter hours. Both
 * paths take their channel list from period 0, so every row uses the header's column order.
 * writeAndPad5 keeps each column five characters wide and is also reused to build file names.
 */
package com.caldelin.wim.scats;

import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SCATSTextFormatter {

	/**
	 * The target file is opened before the interval check, so it is created or truncated even when
	 * no branch matches; any interval pair other than equal lengths or 5-to-15 minutes leaves it
	 * empty. The finally block closes the writer whether printing succeeds or throws.
	 */
	public void print(String filename, ScatsVSFile file, int siteid, int minutesPerInterval) throws Exception {
		PrintWriter pw = new PrintWriter(filename);
		try {
			if (file.getHeader().minutesPerInterval() == minutesPerInterval) {
				printAsIs(pw, file, siteid);
			} else if (file.getHeader().minutesPerInterval() == 5 && minutesPerInterval == 15) {
				printConvert5To15Minutes(pw, file, siteid);
			}
		} finally {
			pw.close();
		}
	}
	
	public void printAsIs(PrintWriter out, ScatsVSFile file, int intersectionid) {
		int[] channels = file.getChannelsForIntersection(intersectionid, 0);
		printHeader612(out, file.getFilename(), file.getHeader().date, intersectionid, channels);
		for (int hour = 0; hour < 24; hour ++) {
			for (int i = 0; i < file.getHeader().intervalsPerHour(); i ++) {
				// Period index is hour times intervals per hour plus i; with 15-minute intervals,
				// hour 2 slot 3 reads period 11 and prints as 02:45.
				int id = hour*file.getHeader().intervalsPerHour() + i;
				printTally(out, file.periods[id], channels, intersectionid, hour, (i * file.getHeader().minutesPerInterval()));
			}
		}
		printSummaryLine(out, file, intersectionid);
	}
	
	/**
	 * Rebuilds 96 quarter-hour rows by feeding each run of three consecutive 5-minute periods into
	 * a fresh QuarterHourRec, then prints each row with a 15-minute label.
	 */
	public void printConvert5To15Minutes(PrintWriter out, ScatsVSFile file, int intersectionid) {
		int[] channels = file.getChannelsForIntersection(intersectionid, 0);
		printHeader612(out, file.getFilename(), file.getHeader().date, intersectionid, channels);
		for (int hour = 0; hour < 24; hour ++) {
			for (int i = 0; i < 4; i ++) {
				QuarterHourRec qar = new QuarterHourRec(hour, i*15, 15);
				// Each hour holds twelve 5-minute periods, so quarter i starts at hour*12 + i*3.
				// For example, hour 1 quarter 2 reads periods 18, 19 and 20.
				int index = hour*12 + i*3;
				qar.addPeriod(file.periods[index]);
				// Should a later period lie past the array end, the exception
				// is swallowed so that quarter is printed with the periods found.
				try {
					qar.addPeriod(file.periods[index+1]);
					qar.addPeriod(file.periods[index+2]);
				} catch (ArrayIndexOutOfBoundsException ex) {}
				printTally(out, qar, channels, intersectionid, hour, (i * 15));
			}
		}
		printSummaryLine(out, file, intersectionid);
	}
	
	private SimpleDateFormat sdf1 = TimeUtils.simpleDateFormat("EEEE dd MMMM yyyy HH:mm");
	private SimpleDateFormat sdf2 = TimeUtils.simpleDateFormat("EEEE, dd MMMM yyyy");
	private SimpleDateFormat sdf3 = TimeUtils.simpleDateFormat("EEEE, d MMMM yyyy");
	private SimpleDateFormat hours = TimeUtils.simpleDateFormat("HH:mm");
	
	private void printHeader641(PrintWriter out, String filename, Date date, int siteid, int[] channels) {
		File f = new File(filename);
		StringBuilder sb = new StringBuilder();
		sb.append("Site: "); writeAndPad5(sb, siteid, ' ');
		sb.append("  ");
		sb.append(sdf3.format(date));
		sb.append("        Traffic Flow filename:"); sb.append(f.getName().toUpperCase());
		out.println(sb.toString());
		out.println();
		out.print("On ");
		out.println(sdf2.format(date));
		out.println("approach - detector(s)...");
		sb = new StringBuilder();
		sb.append("Approach 1");
		for (int i = 0; i < channels.length; i ++) {
			writeAndPad5(sb, channels[i], ' ');
		}
		out.println(sb.toString());
		out.println();
		out.flush();
	}
	
	/**
	 * Unlike printHeader641, this header opens with a title line stamped with the current time.
	 * The site line that follows carries the file's own date and the file name, upper-cased and
	 * without its directory.
	 */
	private void printHeader612(PrintWriter out, String filename, Date date, int siteid, int[] channels) {
		File f = new File(filename);
		out.print("SCATS Traffic Reporter ");
		out.print("6.1.2");
		out.print("          On ");
		out.println(sdf1.format(new Date()));
		out.println();
		StringBuilder sb = new StringBuilder();
		sb.append("Site: "); writeAndPad5(sb, siteid, ' ');
		sb.append("  ");
		sb.append(sdf2.format(date));
		sb.append("        Traffic Flow filename:"); sb.append(f.getName().toUpperCase());
		out.println(sb.toString());
		out.println();
		out.println("approach - detector(s)...");
		sb = new StringBuilder();
		sb.append("Approach 1");
		for (int i = 0; i < channels.length; i ++) {
			writeAndPad5(sb, channels[i], ' ');
		}
		out.println(sb.toString());
		out.println();
		out.flush();
	}

	/**
	 * Two-digit zero-padded formatter for the HH:mm row labels, so 9 becomes 09.
	 */
	private DecimalFormat df = new DecimalFormat("00");
	
	/**
	 * Builds one row as HH:mm, five spaces, one five-wide field per requested channel and a final
	 * total field. A channel that fails isOk prints BAD in its place, which keeps the columns
	 * aligned.
	 */
	public void printTally(PrintWriter out, QuarterHourRec rec, int[] channels, int siteid, int hour, int min) {
		if (rec == null) return;
		StringBuilder result = new StringBuilder();
		result.append(df.format(hour));
		result.append(':');
		result.append(df.format(min));
		result.append("     ");
		QuarterHourIntersectionRec qair = rec.getIntersection(siteid);
		// A missing record, or an intersection absent from this interval, prints no row at all, so
		// that time drops out of the report.
		if (qair == null) return;
		for (int ch = 0; ch < channels.length; ch ++) {
			boolean isOk = qair.isOk(channels[ch]);
			if (isOk) {
				int chvalue = qair.getChannelValue(channels[ch]);
				writeAndPad5(result, chvalue, ' ');
			} else {
				writeError(result, ' ');
			}
		}
		writeAndPad5(result, qair.getTotal(), ' ');
		out.println(result.toString());
		out.flush();
	}
	
	/**
	 * Each peak is shown as its volume, then its start time and that time plus one hour, both
	 * formatted as HH:mm.
	 */
	private void printSummaryLine(PrintWriter out, ScatsVSFile file, int siteid) {
		PeakPeriods periods = file.getPeaks(siteid);
		out.println();
		out.println(
				"Approach 1" + "   " +
				"AM peak"   + "  " + 
				periods.getPeakVolumeAM() + " " + hours.format(new Date(periods.getPeakTimeAM())) + " - " + hours.format(new Date(periods.getPeakTimeAM()+TimeUtils.MSEC_IN_HOUR)) + "  " +
				"PM peak"   + "  " +
				periods.getPeakVolumePM() + " " + hours.format(new Date(periods.getPeakTimePM())) + " - " + hours.format(new Date(periods.getPeakTimePM()+TimeUtils.MSEC_IN_HOUR)) +  "  " +
				"Daily Total" + "  " +
				file.getTotalVehicles(siteid) + "  "
		);
		out.flush();
	}

	/**
	 * Appends a fixed five-character marker that matches the field width of writeAndPad5.
	 */
	public static void writeError(StringBuilder result, char pad) {
		result.append("  BAD");
	}
	
	/**
	 * Right-aligns a value in five characters: one pad is always written, and one more is added
	 * for each threshold the value falls under. So 42 gives three pads then 42, and 7 gives four
	 * pads. Values of 10000 or more get a single pad and run wider.
	 */
	public static void writeAndPad5(StringBuilder result, int chvalue, char pad) {
		result.append(pad);
		if (chvalue < 1000) result.append(pad);
		if (chvalue < 100) result.append(pad);
		if (chvalue < 10) result.append(pad);
		result.append(chvalue);
	}
}
