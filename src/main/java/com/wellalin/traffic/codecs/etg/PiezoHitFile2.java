/*
 * Parses a space-separated piezo hit debug log into PiezoHitFile2Rec hits and ZETComputeStartTime
 * restart markers. load reads all lines at once. A line that parseDebugFormat rejects but that
 * contains "****" opens a new marker. Each later hit then gets the marker's start time plus its
 * HIGH timestamp in ms. A new marker starts at the previous marker's start plus that marker's last
 * hit timestamp; the first marker keeps the wall-clock time. Hits are kept only when their G-based
 * flag equals the requested one. apply swaps markers for monitoring events, and parseCSV reads a
 * comma-separated layout of the same fields.
 */
package com.wellalin.traffic.codecs.etg;

import com.ixnovia.apputils.CopyUtils;

import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.MonitoringEventType;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficDataTrafficElement;
import solvedex.traffic.formats.TimedObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Read piezo hit debug text file
 * 
 *
 */
public class PiezoHitFile2 implements Function<File, List<RawTrafficDataTrafficElement>> {
	
	@Override
	public List<RawTrafficDataTrafficElement> apply(File f) {
		List<RawTrafficDataTrafficElement> result = new ArrayList<RawTrafficDataTrafficElement>();
		
		try {
			List<AbstractPiezoHitFile2Rec> hits = load(f, true, null);
			for (AbstractPiezoHitFile2Rec hit : hits) {
				if (hit instanceof ZETComputeStartTime st) {
					// monitoring events are mixed into the element list
					((List) result).add((Object) st.toMonitoringEvent());
				} else {
					result.add(hit);
				}
			}
		} catch (Exception ee) {
			throw new RuntimeException(ee);
		}
		
		return result;
	}
	
	/**
	 * Passing true keeps hits with G == 0, and false keeps the rest. The events counter and
	 * lastEventTimestamp still count every hit, including the filtered ones.
	 */
	public static List<AbstractPiezoHitFile2Rec> load(File f, boolean useSimpleOrComplex, Predicate<Throwable> onError) throws Exception {
		ArrayList<AbstractPiezoHitFile2Rec> result = new ArrayList<AbstractPiezoHitFile2Rec>();
		
		ZETComputeStartTime lastStartTime = null;
		
		int restartSequence = 1;
		
		List<String> lines = CopyUtils.loadStrings(f);
		
		for (String line : lines) {
			try {
				// Returns null for empty lines and for lines whose first token is not an integer.
				// Marker lines fall into that case.
				PiezoHitFile2Rec rec = parseDebugFormat(line);
	
				if (rec == null) {
					// ****1035***********************************19766ms**************************************************
					if (line.contains("****")) {
						long addTime = 0; 
						if (lastStartTime != null) {
							// For example, a previous start of 1000000 ms with a last hit at 19766
							// ms gives a new start of 1019766 ms.
							addTime = lastStartTime.getTime() + lastStartTime.lastEventTimestamp;
						}
						
						lastStartTime = new ZETComputeStartTime(restartSequence++);
						
						// For the first marker addTime is 0, so the wall-clock time from the
						// constructor is kept.
						if (addTime > 0) {
							lastStartTime.setTime(addTime);
						}
						
						result.add(lastStartTime);
					}
					
					continue;
				}
						
				// Hits before the first marker get no time assigned here.
				if (lastStartTime != null) {
					// For example, a HIGH of 2144580945540 µs becomes 2144580945 ms, which is then
					// added to the segment start.
					rec.setTime(rec.rawTimestamp() + lastStartTime.getTime());
					lastStartTime.lastEventTimestamp = rec.rawTimestamp();
					lastStartTime.events += 1;
				}
				
				if (useSimpleOrComplex == rec.isSimpleOrComplex()) {
					if (lastStartTime != null) {
						lastStartTime.accept(rec);
					}
					result.add(rec);
				}
			} catch (Throwable ee) {
				if (onError != null) {
					// A handler that returns false stops reading and returns the records collected
					// so far. With a null handler, bad lines are skipped.
					if (!onError.test(ee)) return result;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A common base so that markers and hits can share one list. logTime is the time the log line
	 * carries, or the parse-time clock.
	 */
	public static class AbstractPiezoHitFile2Rec extends RawTrafficDataTrafficElement {
		protected long logTime;
		public int sequenceID;
		
		public void setTime(long value) { super.time = value;}
	}

	public static class PiezoHitFile2Rec extends AbstractPiezoHitFile2Rec {
		/**
		 * Reverses the +1 applied when parsing, giving back the channel number as written in the
		 * log.
		 */
		public int Piezo_Number() { return channelID - 1;}
		public int G; // 0=Simple Hit, 1=complex Hit
		// G=0
		//  RAW 0
		//  ST 1290mlv@2144580945561us 
		//  END 0 
		//  SMP 0 
		//  W 0 
		//  HIGH 1290mlv@2144580945540us 
		//  LOW 29mlv@2144583410740us 
		//  PP 0 
		//  PEAKS 0 
		//  CLP 0
		
		//  G=1 
		//	RAW 32370  
		//  ST 850mlv@2148916702806us 
		//  END 896mlv@2148916832420us 
		//  SMP 97213 
		//  W 129613 
		//	HIGH 1567mlv@0us 
		//  LOW 756mlv@22045800us 
		//  PP 811 
		//  PEAKS 2
		//  CLP 681
		public int RAW;
		
		// start time implied by the log time and the raw timestamp
		public long getComputedStartTimeFromLogTime() { return logTime - rawTimestamp();}
		
	    public final PiezoHitFile2RecTiming ST = new PiezoHitFile2RecTiming();
		public int END;
		public int SMP;
		public int W;
		public final PiezoHitFile2RecTiming HIGH = new PiezoHitFile2RecTiming();
		public String us; // unit
		public final PiezoHitFile2RecTiming LOW = new PiezoHitFile2RecTiming();
		/**
		 * The hit's relative time comes from HIGH, not ST, truncated from µs to ms.
		 */
		public long rawTimestamp() {
			return HIGH.getMSecsSinceStart();
		}
		public int PP;
		public int PEAKS;
		public int CLP;
		
		@Override
		public String toString() { 
			return Piezo_Number() + " " + G + " " + HIGH.timeSinceStartMuS;
		}
		
		public boolean isSimpleOrComplex() { return G == 0;}
		
		/**
		 * Takes the log time that getComputedStartTimeFromLogTime later subtracts from.
		 */
		PiezoHitFile2Rec(long l) { logTime = l;}
	}
	
	public static class PiezoHitFile2RecTiming {
		public int mlVolts;
		public long timeSinceStartMuS;
		public long getMSecsSinceStart() { return timeSinceStartMuS / 1000L;}
		public long getSecondsSinceStart() { return timeSinceStartMuS / (1000L * 1000L);}
	}
	
	/**
	 * Marks one restart segment. Its time is the segment start, lastEventTimestamp is the last
	 * hit's relative ms, and events counts the hits seen since the marker.
	 */
	public static class ZETComputeStartTime extends AbstractPiezoHitFile2Rec implements TimedObject, Consumer<PiezoHitFile2Rec>  {
		public long lastEventTimestamp;
		public int events;
		
		public ZETComputeStartTime(int restartSequenceID) { 
			sequenceID = restartSequenceID;
			// A wall-clock placeholder, which load replaces for every marker after the first.
			setTime(System.currentTimeMillis());
		}
		
		public MonitoringEventRec toMonitoringEvent() {
			MonitoringEventRec result = MonitoringEventRec.createNoTZ(time);
			result.setAsStation();
			result.setEventType(MonitoringEventType.resume);
			// For example, sequence 2 with 15 events and a last timestamp of 19766 gives the text
			// "2 15 19766".
			result.text = Integer.toString(this.sequenceID) + " " + this.events + " " + this.lastEventTimestamp;
			return result;
		}

		@Override
		public void accept(PiezoHitFile2Rec rec) {	
			long t = rec.getTime() - rec.getComputedStartTimeFromLogTime();
		}
	}
	
	/**
	 * Needs at least 16 comma fields. The log time is the current clock, since CSV lines carry
	 * none.
	 */
	public static PiezoHitFile2Rec parseCSV(String line) {
		if (line.length() == 0) return null;
		String[] fields = null;
		PiezoHitFile2Rec result = null;

		fields = RawFmtUtils.split(line, ',');
		
		if (fields.length > 15) {
			result = new PiezoHitFile2Rec(System.currentTimeMillis());
			
			boolean didConvert = csvPiezoHitFile2Rec(fields, result);
			return didConvert ? result : null;
		} else {
			return null;
		}
	}
	
	/**
	 * An optional "[date-time] " prefix gives the log time, and pos1 + 2 skips the closing bracket
	 * and the space. A '[' with no ']' throws, which load's catch then handles.
	 */
	public static PiezoHitFile2Rec parseDebugFormat(String line) {
		if (line.length() == 0) return null;
		String[] fields = null;
		PiezoHitFile2Rec result = null;
		
		if (line.charAt(0) == '[') {
			// leading "[date-time] " gives the log time
			int pos1 = line.indexOf(']');
			String dateTime = line.substring(1, pos1);
			String remainder = line.substring(pos1 + 2);
			
			fields = RawFmtUtils.split(remainder, ' ');
			result = new PiezoHitFile2Rec(RawFmtUtils.parseUniversalDateTime23(dateTime));
		} else {
			fields = RawFmtUtils.split(line, ' ');
			result = new PiezoHitFile2Rec(System.currentTimeMillis());
		}
		
		boolean didConvert = toPiezoHitFile2Rec(fields, result);
		return didConvert ? result : null;
	}

	/**
	 * Expects 17 space tokens: sequence, channel, G, RAW, ST, ST time, END, SMP, W, unit, HIGH,
	 * HIGH time, LOW, LOW time, PP, PEAKS, CLP. It returns false only for a non-integer sequence;
	 * any other bad token throws.
	 */
	private static boolean toPiezoHitFile2Rec(String[] fields, PiezoHitFile2Rec result) {
		int i = 0;
		try {
			result.sequenceID = Integer.parseInt(fields[i++]);
		} catch (NumberFormatException ee) {
			return false;
		}
		// Strips one character from each end of the channel token before parsing, then adds 1. For
		// example, a wrapped 3 becomes channelID 4.
		result.channelID = Integer.parseInt(fields[i].substring(1, fields[i].length() - 1)) + 1;
		i++;
		result.G = getSplitColonValue(fields[i++]);		     
		result.RAW = getSplitColonValue(fields[i++]);		     
		result.ST.mlVolts = getSplitColonValue(fields[i++]);
		result.ST.timeSinceStartMuS = Long.parseLong(fields[i++]);
		result.END = getSplitColonValue(fields[i++]);		     
		result.SMP = getSplitColonValue(fields[i++]);		     
		result.W = getSplitColonValue(fields[i++]);		     
		result.us = fields[i++];
		result.HIGH.mlVolts = getSplitColonValue(fields[i++]);
		result.HIGH.timeSinceStartMuS = Long.parseLong(fields[i++]);
		result.LOW.mlVolts = getSplitColonValue(fields[i++]);
		result.LOW.timeSinceStartMuS = Long.parseLong(fields[i++]);
		result.PP = getSplitColonValue(fields[i++]);		     
		result.PEAKS = getSplitColonValue(fields[i++]);		     
		result.CLP = getSplitColonValue(fields[i++]);
		return true;
	}

	/**
	 * Uses the same order as the debug layout but with plain integers and no unit token: 16
	 * fields.
	 */
	public static boolean csvPiezoHitFile2Rec(String[] fields, PiezoHitFile2Rec result) {
		int i = 0;
		try {
				result.sequenceID = Integer.parseInt(fields[i++]);
		} catch (NumberFormatException ee) {
			return false;
		}
		result.channelID = Integer.parseInt(fields[i++]) + 1;
		result.G = Integer.parseInt(fields[i++]);		     
		result.RAW = Integer.parseInt(fields[i++]);		     
		result.ST.mlVolts = Integer.parseInt(fields[i++]);
		result.ST.timeSinceStartMuS = Long.parseLong(fields[i++]);
		result.END = Integer.parseInt(fields[i++]);		     
		result.SMP = Integer.parseInt(fields[i++]);		     
		result.W = Integer.parseInt(fields[i++]);		     
		result.HIGH.mlVolts = Integer.parseInt(fields[i++]);
		result.HIGH.timeSinceStartMuS = Long.parseLong(fields[i++]);
		result.LOW.mlVolts = Integer.parseInt(fields[i++]);
		result.LOW.timeSinceStartMuS = Long.parseLong(fields[i++]);
		result.PP = Integer.parseInt(fields[i++]);		     
		result.PEAKS = Integer.parseInt(fields[i++]);		     
		result.CLP = Integer.parseInt(fields[i++]);
		return true;
	}
	
	private static String[] splitColonField(String value) {
		return RawFmtUtils.split(value, ':');
	}

	/**
	 * For example, "G:1" gives 1. A token with no colon throws an index error.
	 */
	private static int getSplitColonValue(String field) { return Integer.parseInt(splitColonField(field)[1]);}
}
