package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.TimedObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Creates Golden River '69' hourly records from per-vehicle logging data.
 */
public class GR69Writer {

	/** Data for 1 hour */
	public static class GR69TimeRec implements TimedObject {
		private final long hour;
		
		/** Records for one hour, by lane */
		public final HashMap<Integer, GR69TallyRecord> laneData = new HashMap<Integer, GR69TallyRecord>();
		
		private GR69TimeRec(long hr) {
			this.hour = hr;
		}
		
		@Override
		public long getTime() {
			return this.hour;
		}

		public void add(double speedLimitKph, int laneID, int classID,
				double speedKph) {
			GR69TallyRecord tally = laneData.get(laneID);
			if (tally == null) {
				tally = new GR69TallyRecord(speedLimitKph, laneID);
				tally.setDate(hour);
				laneData.put(laneID, tally);
			}
			tally.addVehicle(classID, speedKph);
		}
	}
	
	public static class GR69Data {
		public String sitename;
	    public int speedLimitKph;
	    
	    public int maxLane;
	    public int minLane = 999;
	    
	    private int numberOfVehs;
	    
	    /** One record for every hour */
	    public HashMap<Long, GR69TimeRec> records = new HashMap<Long, GR69TimeRec>();

		public void addVehicle(long time, int laneID, int classID,
				double lengthM, double speedKPH) {
			// Vehicles are grouped by the start of their hour, which is the key into records.
			GregorianCalendar nearestHour = TimeUtils.newCalendar(time);
			TimeUtils.resetHour(nearestHour);

			if (laneID < minLane)
				minLane = laneID;
			if (laneID > maxLane)
				maxLane = laneID;
			
			GR69TimeRec rec = records.get(nearestHour.getTimeInMillis());
			if (rec == null) {
				rec = new GR69TimeRec(nearestHour.getTimeInMillis());
				records.put(nearestHour.getTimeInMillis(),rec);
			}
			numberOfVehs++;
			rec.add(speedLimitKph, laneID, classID, speedKPH);
		}

		public List<GR69TimeRec> sortedRecords() {
			ArrayList<GR69TimeRec> result = new ArrayList<GR69TimeRec>();
			result.addAll(records.values());
			Collections.sort(result, new TimeUtils.SortByTime(true));
			return result;
		}

		public int numberOfVehicles() {
			return this.numberOfVehs;
		}
	}
	
	public GR69Writer() {

	}

	public void store(File outputFile, GR69Data data) throws FileNotFoundException {
		PrintStream out = new PrintStream(outputFile);
		try {
			print(out, formatHeader(data.sitename, data.speedLimitKph));	
			for (GR69TimeRec rec : data.sortedRecords()) {
				// one lane at a time
				for (int lane = data.minLane; lane < data.maxLane + 1; lane++) {
					GR69TallyRecord tally = rec.laneData.get(lane);
					if (tally == null) {
						// lane without vehicles in this hour
						tally = new GR69TallyRecord(data.speedLimitKph, lane);
						tally.setDate(rec.getTime());
					}
					print(out, formatTally(tally));
				}
			}
			
			print(out, formatFooter(data.sitename, data.speedLimitKph));
		} finally {
			out.close();
		}
	}
	
	/**
	 * Sends each line to the print stream and then flushes it.
	 * @param out the output stream
	 * @param data the lines to write
	 */
	private void print(PrintStream out, String[] data) {
		for (String h : data) {
			out.print(h);
			// Lines always end in CRLF, whatever the platform line separator is.
			out.print("\r\n");
			out.flush();
		}		
	}

	protected String[] formatHeader(String sitename, int speedKph) {
		String[] result = new String[] {
							"*BEGIN 69 01 " + sitename + " 0060 0 6.2 1 2",
							"*CLASS         01   02   03   04   05   06   07   08   09   10   11   12   13",
							formatSpeedLine(speedKph)
						};

		return result;
	}

	public String[] formatTally(GR69TallyRecord rec) {
		return formatRecord(rec.getDay(), rec.getLane(), rec.getSpeeds(), rec.getClasses());
	}
	
	private DecimalFormat recordValueFormat = new DecimalFormat("0000");
	private SimpleDateFormat recordDateFormat = TimeUtils.simpleDateFormat("yyMMdd ");
	private SimpleDateFormat recordHourFormat = TimeUtils.simpleDateFormat("kkmm");
	/**
	 * Makes a single record for one hour.
	 * 
	 * @param date timestamp in epoch ms
	 * @param lane 1-n
	 * @param speeds counts by speed bin
	 * @param classes counts by class
	 * @return the class line and the speed line
	 */
	public String[] formatRecord(long date, int lane, int[] speeds, int[] classes) {
		StringBuilder classRecord = new StringBuilder(
				recordDateFormat.format(new Date(date))
				+ recordHourFormat.format(new Date(date+TimeUtils.MSEC_IN_HOUR)));

		classRecord.append(' ');
		classRecord.append(lane);
		
		
		StringBuilder speedRecord = new StringBuilder(classRecord.toString());
		
		classRecord.append(' ');
		// The class line has 13 counts, while the speed line gets only the 12 written in the loop.
		classRecord.append(recordValueFormat.format(classes[0]));
		
		for (int i = 0; i < 12; i++) {
			classRecord.append(' ');
			classRecord.append(recordValueFormat.format(classes[i + 1]));
			
			speedRecord.append(' ');
			speedRecord.append(recordValueFormat.format(speeds[i]));
		} 
		return new String[] {classRecord.toString(), speedRecord.toString()};
	}

	protected String[] formatFooter(String sitename, double speed) {
		String classS = "*CLASS         01   02   03   04   05   06   07   08   09   10   11   12   13";
		String speedS =  formatSpeedLine(speed);
		return new String[] {classS,speedS,"*END 69 01 " + sitename + " 0060 0 6.2 1 2" };
	}

	private DecimalFormat speedHeaderFormat = new DecimalFormat("000");
	
	/**
	 * Generates the "*SPEEDS" line with bin boundaries from 30 below
	 * to 20 above the speed limit, in steps of 5.
	 * 
	 * @param spd
	 *            the speed limit in kph
	 * @return the speed line
	 */
	private String formatSpeedLine(double spd) {
		int speed = (int)Math.round(spd);
		String result = "*SPEEDS     001";
		int startbin = speed - 30;
		int endbin = speed + 20;
		
		// With a limit of 100 the line is 001 070 075 ... 120 200, which gives 13 boundaries for
		// 12 bins.
		for (int i = startbin; i <= endbin; i += 5) {
			result += "  " + this.speedHeaderFormat.format(i);
		}

		return result + "  200";
	}
}
