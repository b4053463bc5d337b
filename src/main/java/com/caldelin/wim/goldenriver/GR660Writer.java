/*
 * Writes a GR660Data collection as a text count file. It prints BEGIN, the header fields and a
 * HEAD column line, then for each hour in time order one line per lane and length bin, then an END
 * line with the vehicle total. Each line ends with CR LF and is flushed as written. Date layouts
 * come from options, which must be set before store runs.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GR660Writer {

	public class GR660WriterConfig {
		/**
		 * True gives day-first dates and false gives year-first dates, for both record lines and
		 * start/stop records.
		 */
		public boolean useAus_Or_US_DateFormat = true;	// vs EU

		public String getDateFormat() {
			return useAus_Or_US_DateFormat?"ddMMyy":"yyMMdd";
		}
		public String getStartStopRecDateFormat() {
			return useAus_Or_US_DateFormat?"dd/MM/yy":"yy/MM/dd";
		}

		public boolean addAStupidSpaceToSTOPREC = true;
	}

	public final GR660WriterConfig options = new GR660WriterConfig();

	public GR660Writer() {

	}

	public void store(File outputFile,GR660Data data) throws Exception {
		// PrintStream creates or truncates the file, and the finally block closes it even if
		// formatting throws.
		final PrintStream out = new PrintStream(outputFile);
		try {
			print(out,"* BEGIN");
			print(out,this.formatHeader(data));
			print(out,"* "+formatHeadLine(data.header.getSpeedbins().length));
			for (GR660Data.GR660TimeRec rec : data.sortedRecords()) {
				String[][] speedRecs = toSpeedRecs(rec,data);
				for (String[] speedRecsInTally : speedRecs) {
					for (String speedRec: speedRecsInTally) {
						print(out,speedRec);
					}
				}
			}
			print(out,formatFooter(data.header.getSite(),data.numberOfVehicles()));

		} finally {
			out.close();
		}
	}

	/**
	 * Translate from 1 time record, to a series of speed-binned text recs, per lane and length bin
	 * @param rec
	 * @param data
	 * @return
	 */
	private String[][] toSpeedRecs(GR660Data.GR660TimeRec rec,GR660Data data) {
		// Lanes with no tally this hour are written with these all-zero counts, so each hour has
		// lines for every lane from minLane to maxLane.
		int[] fakeSpdBins = new int[data.header.getSpeedbins().length];
		// Indexed by lane minus minLane, so lanes 2 to 4 give three slots.
		GRSpeedByLengthTally[] talliesAtTime = new GRSpeedByLengthTally[(data.maxLane-data.minLane)+1];
		for (int lane = data.minLane; lane < data.maxLane+1; lane++) {
			talliesAtTime[lane-data.minLane] = rec.laneData.get(lane);
		}
		SimpleDateFormat recordDateFormat = TimeUtils.simpleDateFormat(options.getDateFormat());
		// kk counts hours 1 to 24 rather than 0 to 23.
		SimpleDateFormat endTimeFormat = TimeUtils.simpleDateFormat("kkmm");
		// Length bins are numbered from 1, one per gap between cutoffs, so 5 cutoffs give bins 1
		// to 4.
		String[][] result = new String[talliesAtTime.length][data.header.getLengthbinsM().length-1];
		for (int id = 0; id < talliesAtTime.length; id++) {
			for (int lengthBin = 1; lengthBin < data.header.getLengthbinsM().length; lengthBin++) {
				if (talliesAtTime[id] != null) {
					int[] speedBins = talliesAtTime[id].getSpeedBins(lengthBin);
					result[id][lengthBin-1] = formatSpeedRecord(rec.getTime(),
							lengthBin,
							talliesAtTime[id].channel(),
							speedBins,
							recordDateFormat,
							endTimeFormat);
				} else {
					int channel = id + data.minLane;
					result[id][lengthBin-1] = formatSpeedRecord(rec.getTime(),
							lengthBin,
							channel,
							fakeSpdBins,
							recordDateFormat,
							endTimeFormat);
				}
			}
		}		
		return result;
	}
	
	private String formatSpeedRecord(long date,int lengthID,int channel,int[] speedCounts,SimpleDateFormat recordDateFormat,SimpleDateFormat endTimeFormat) {
		// The time printed is the end of the hour, one hour after the record's start.
		// The date printed is the record's start day, so the last hour of a day shows as 2400 on that day.
		StringBuilder result = new StringBuilder(recordDateFormat.format(new Date(date)));
		result.append(' ');
		result.append(endTimeFormat.format(new Date(date+TimeUtils.MSEC_IN_HOUR)));
		result.append(' ');
		result.append(channel);
		result.append(" 00 ");
		// The length ID is padded to two digits, so 3 prints as 03.
		if (lengthID < 10) { result.append('0'); }
		result.append(lengthID);
		// Each count is zero-padded to four digits, so 7 becomes 0007, and counts of 10000 or more
		// print wider.
		for (int s = 0; s < speedCounts.length; s++) {
			result.append(' ');
			if (speedCounts[s] < 1000) result.append('0');
			if (speedCounts[s] < 100) result.append('0');
			if (speedCounts[s] < 10) result.append('0');
			result.append(speedCounts[s]);
		}
		return result.toString();
	}

	private void print(PrintStream out,String[] data) {
		for (String h: data) {
			print(out,h);
		}		
	}

	private void print(PrintStream out,String data) {
		out.print(data);
		out.print("\r\n");		// \r\n is used as the end of line.
		out.flush();
	}


	public String[] formatHeader(GR660Data data) {
		// Header lines come out in this array order, each prefixed with "* ".
		GR_HEADER_FIELD[] headers = new GR_HEADER_FIELD[] {
				GR_HEADER_FIELD.FORMAT,
				GR_HEADER_FIELD.FORMATTER,
				GR_HEADER_FIELD.INSTRUMENT,
				GR_HEADER_FIELD.FILENAME,
				GR_HEADER_FIELD.SITE,
				GR_HEADER_FIELD.LOCATION,
				GR_HEADER_FIELD.GRIDREF,
				GR_HEADER_FIELD.HEADINGS,
				GR_HEADER_FIELD.STARTREC,
				GR_HEADER_FIELD.STOPREC,
				GR_HEADER_FIELD.BATTERY,
				GR_HEADER_FIELD.SENSORS,
				GR_HEADER_FIELD.DATEFORM,
				GR_HEADER_FIELD.UNITS,
				GR_HEADER_FIELD.INTERVAL,
				GR_HEADER_FIELD.PEAKTIME,
				GR_HEADER_FIELD.PEAKINT,
				GR_HEADER_FIELD.CHANNELS,
				GR_HEADER_FIELD.INTSPEC,
				GR_HEADER_FIELD.SPDBINS,
				GR_HEADER_FIELD.LENBINS
		};
		String[] result = new String[headers.length];
		for (int i = 0; i < headers.length; i++) {
			result[i] = "* "+headers[i].formatAs660(data.header,options);
		}
		return result;
	}

	private String[] formatFooter(String sitename,int count) {
		// The count is the total from GR660Data.numberOfVehicles, so it includes every vehicle
		// added.
		String countStr = "* END "+count+" FFFF";
		return new String[] {countStr};
	}

	/**
	 * Builds one SP column per speed bin, padded to width two, so 3 bins give "HEAD HHMM C    LN
	 * SP 1 SP 2 SP 3".
	 */
	private String formatHeadLine(int spds) {
		StringBuilder result = new StringBuilder("HEAD HHMM C    LN");
		for (int bin = 1;bin < spds+1; bin++) {
			result.append(" SP");
			if (bin < 10) {
				result.append(' ');
			}
			result.append(bin);
		}
		return result.toString();
	}

}
