/*
 * Reads comma-separated piezo hit lines into PiezoHitFileRec records and turns any ordered hit
 * list into a two-channel RawTrafficDataPlusFilename. load takes a base time from the file name
 * through PiezoHitFilename.fromname and hands it to a ParsePiezoHits parser. That parser adds the
 * base time to each record whose time came from a relative microsecond timestamp. convertHits
 * walks the hits in order: restart markers become monitoring events, every other hit becomes a
 * vehicle observation, and the first and last times become the station range. apply and the two
 * file-based convertHits methods wrap these steps.
 */
package com.wellalin.traffic.codecs.etg;

import com.ixnovia.apputils.CopyUtils;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;
import solvedex.traffic.formats.RawTrafficDataTrafficElement;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.VehicleRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
 * Read piezo hit text file
 *
 */
public class PiezoHitFile implements Function<File, List<RawTrafficDataTrafficElement>> {

	@Override
	public List<RawTrafficDataTrafficElement> apply(File f) {
		List<RawTrafficDataTrafficElement> result = new ArrayList<RawTrafficDataTrafficElement>();
		try {
			// A null error handler means lines that fail to parse are dropped without notice.
			List<PiezoHitFileRec> hits = load(f, null); 
			result.addAll(hits);
		} catch (Exception ee) {
			// Function.apply cannot declare checked exceptions, so failures from load are rethrown
			// unchecked.
			throw new RuntimeException(ee);
		}
		return result;
	}
	
	/**
	 * Hits are expected in time order, because the first hit's time becomes the start and the last
	 * hit's time becomes the end. An empty iterable leaves both at 0.
	 */
	public static RawTrafficDataPlusFilename convertHits(String stationID, Iterable<? extends RawTrafficDataTrafficElement> hits) {
		RawTrafficDataPlusFilename rtd = new RawTrafficDataPlusFilename();
		rtd.fileName.setStationID(stationID);
		
		rtd.data.header.T.TD = TallyDurationEnum.off;
		rtd.data.header.S.SI.set(stationID);
		rtd.data.header.S.addChannel(0);
		rtd.data.header.S.addChannel(1);
		rtd.data.header.S.SL.addChannelLabel(0, StationLabelElementField.description, "A");
		rtd.data.header.S.SL.addChannelLabel(1, StationLabelElementField.description, "B");
		
		long startTime = 0L;
		long endTime = 0L;
		
		for (RawTrafficDataTrafficElement r : hits) {
			// If a hit has time 0, startTime stays 0 and the next hit's time is taken instead.
			if (startTime == 0L) startTime = r.getTime();
			
			if (r instanceof PiezoHitFile2.ZETComputeStartTime hitRec) {
				rtd.data.addMonitoringEvent(hitRec.toMonitoringEvent());
			} else {
				// Channel IDs are 1-based here, so channel 1 maps to channel 0 (label A) and
				// channel 2 maps to channel 1 (label B).
				VehicleRec obs = rtd.header().VV.create(r.channelID - 1, r.getTime());
				rtd.data.addObservation(obs);
			}

			endTime = r.getTime();
		}
		
		rtd.fileName.setStartDate(RawFmtUtils.newGregorianCalendar(startTime));
		
		rtd.data.header.S.SR.set(startTime, endTime);
		
		return rtd;
	}

	public static RawTrafficDataPlusFilename convertHits(File f, String stationID) throws Exception {
		List<PiezoHitFileRec> hits = load(f, null);
		RawTrafficDataPlusFilename result = convertHits(stationID, hits);
		result.data.header.F.FV.addSource(f.getName());
		return result;
	}
	
	public static RawTrafficDataPlusFilename convertHitsCSV(File f, String stationID) throws Exception {
		// Passing true keeps only the hits whose G is 0.
		List<PiezoHitFile2.AbstractPiezoHitFile2Rec> hits = PiezoHitFile2.load(f, true, null);
		RawTrafficDataPlusFilename result = convertHits(stationID, hits);
		result.data.header.F.FV.addSource(f.getName());
		return result;
	}

	/**
	 * fromname reads fixed character positions after an optional "log_" prefix: year 0-3, month
	 * 5-6, day 8-9, hour 11-12, minute 14-15, second 17-18. The characters between them are never
	 * checked. A name shorter than 19 characters, or one with non-digits in those positions,
	 * throws.
	 */
	static enum PiezoHitFilename implements ToLongFunction<File> {
		fromname {
			@Override public long applyAsLong(File value) {
				String name = value.getName();
				if (name.startsWith("log_")) name = name.substring(4);
				
				int year = Integer.parseInt(name.substring(0, 4));
				int month = Integer.parseInt(name.substring(5, 7));
				int date  = Integer.parseInt(name.substring(8, 10));
				int hour  = Integer.parseInt(name.substring(11, 13));
				int minute  = Integer.parseInt(name.substring(14, 16));
				int second  = Integer.parseInt(name.substring(17, 19));
				
				// Calendar months are zero-based, hence month - 1.
				GregorianCalendar start = RawFmtUtils.newGregorianCalendar(year, month - 1, date, hour);
				start.set(Calendar.MINUTE, minute);
				start.set(Calendar.SECOND, second);
				
				return start.getTimeInMillis();
			}},
		fromcreated {
			@Override public long applyAsLong(File value) {
				long result = 0;
				return result;
			}}
		;
	}
	
	/**
	 * Attempt to load times set by the file name
	 */
	public static List<PiezoHitFileRec> load(File f, Predicate<Throwable> onError) throws Exception {
		// load always uses the file-name time, so the name must carry the date-time in the layout
		// fromname expects.
		ToLongFunction<File> getTime = PiezoHitFilename.fromname;
		
		ParsePiezoHits parser = new ParsePiezoHits();
		
		// The base time must be set before parsing, because test adds it to each record as the
		// line is read.
		parser.startTime = getTime.applyAsLong(f);
		parser.onError = onError;
		CopyUtils.parseStrings(f, parser);
		
		return parser.result;
	}
	
	/**
	 * No base time is added here, so a line without a leading date-time keeps a time relative to
	 * its raw timestamp. For example, 2500000 µs gives 2500 ms.
	 */
	public static PiezoHitFileRec parse(String line) {
		String[] fields = RawFmtUtils.split(line, ',');
		PiezoHitFileRec result = ParsePiezoHits.toRec(fields);
		return result;
	}
	    
	public static class PiezoHitFileRec extends RawTrafficDataTrafficElement {
		public int Piezo_Number() { return channelID;}
		public long rawTimestamp;
		/**
		 * Marks a time that is still relative and so needs the file's base time added.
		 */
		private boolean timeFromRaw = false;
		private void setTime(long value) { super.time = value;}
		private void setTimeFromRawTimestamp(long value) {
			rawTimestamp = value;
			timeFromRaw = true;
			// raw timestamp in micro seconds
			setTime(rawTimestamp / 1000L);
		}
		public int Integral;
		public int Width;
		public int Peak_Width; 		
		
		@Override
		public String toString() {
			return Piezo_Number() + "," + getTime() + "," + Integral + "," + Width + "," + Peak_Width;
		}
	}
	
	/**
	 * test always returns true. Lines with fewer than five comma fields are skipped without
	 * calling onError.
	 */
	static class ParsePiezoHits implements Predicate<String> {
		List<PiezoHitFileRec> result = new ArrayList<PiezoHitFileRec>();
		private Predicate<Throwable> onError;
		private long startTime;
		
		@Override
		public boolean test(String line) {
			String[] fields = RawFmtUtils.split(line, ',');
			if (fields.length >= 5) {				
				try {
					PiezoHitFileRec rec = toRec(fields);
					
					if (rec.timeFromRaw) {
						rec.addTime(startTime);
					}
					
					result.add(rec);
				} catch (Exception ee) {
					// The handler's return value is ignored, and the failed line is dropped either
					// way.
					if (onError != null) onError.test(ee);
				}
			}
			return true;
		}

		/**
		 * Accepts two layouts. The first is date-time, channel, raw timestamp, integral, width,
		 * peak width; it is detected by a 'T' at index 10 of the first field and uses the absolute
		 * time directly, with timeFromRaw left false. The second is channel, microsecond
		 * timestamp, integral, width, peak width. A dated line needs six fields, otherwise the
		 * index error is caught in test.
		 */
		protected static PiezoHitFileRec toRec(String[] fields) {
			PiezoHitFileRec result = new PiezoHitFileRec();
			
			int i = 0;
			
			// a leading date-time field has 'T' at position 10
			if (fields[0].length() > 10 && fields[0].charAt(10) == 'T') {
				result.setTime(RawFmtUtils.parseUniversalDateTime23(fields[i++]));
				result.channelID = Integer.parseInt(fields[i++].trim());
				result.rawTimestamp = Long.parseLong(fields[i++].trim());
			} else {
				result.channelID = Integer.parseInt(fields[i++].trim());
				result.setTimeFromRawTimestamp(Long.parseLong(fields[i++].trim()));
			}
			
			result.Integral = Integer.parseInt(fields[i++].trim());
			result.Width = Integer.parseInt(fields[i++].trim());
			result.Peak_Width = Integer.parseInt(fields[i++].trim());
			
			return result;
		}
	}
}
