package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class decodes Golden River "69" text files into per-lane
 * class and speed tallies.
 * 
 * At the end of the file "*CLASS", "*SPEEDS", "*END" lines appear.
 * 
 */
public class GR69TextReader extends TrafficFileDecoder {

	private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyMMdd");
	
	public GR69TextReader() {
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "grarch_text";
		super.getInfo().description = "GR Archer txt";
		super.getInfo().setVendor(EquipmentVendor.GoldenRiver);
		super.getInfo().device = "Archer";
		super.getInfo().setFormatAsText(true);
		// Accepts channels 1 to 4.
		super.getInfo().setChannel(1, 4);
	}

	@Override
	public void doProduce(String address) throws Exception {
		LineNumberReader reader = new LineNumberReader(new FileReader(address));
		try {
			String classLine = null, speedLine = null;
			try {
				GR69Header header = readerHeader(reader);
				WimnetTally []tallies = new WimnetTally[header.numberOfLanes()];
				GR69Record[] rec = new GR69Record[header.numberOfLanes()];
				for (int lanes = 0; lanes < header.numberOfLanes(); lanes++)
					rec[lanes] = new GR69Record();
				
				GregorianCalendar gc = TimeUtils.newCalendar();
				// Each pass reads one interval, which is a class line and a speed line for every
				// lane, in lane order.
				while (reader.ready()) {
					for (int lanes = 0; lanes < header.numberOfLanes(); lanes++) {
						if (header.hasClasses())
							classLine = readLine(reader);
						if (header.hasSpeeds())
							speedLine = readLine(reader);
						convertRec(classLine, speedLine, header, rec[lanes], gc);
						tallies[lanes] = rec[lanes].toTally(header);
						tallies[lanes].setLocId(getLocIdFromLane(rec[lanes].lane));
					}
					// The same tallies array is filled again on the next pass, so the receiver
					// must not keep it.
					forward(tallies);
				}

			} catch (Exception ex) {
				// the footer lines at the end of the file are not records
				if (classLine != null && classLine.charAt(0) == '*')
					return;
				throw ex;
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Reads a line; if it is empty, the next line is returned instead.
	 * 
	 * @param reader the file reader
	 * @return the line read
	 * @throws Exception on read errors
	 */
	private String readLine(LineNumberReader reader) throws Exception {
		String result = reader.readLine();
		// Only one empty line is skipped. At end of file readLine returns null, and the length
		// check then throws.
		if (result.length() > 0)
			return result;
		
		return reader.readLine();
	}
	
	/**
	 * Reads the header from the start of the file until the first record.
	 * 
	 * @param reader the file reader
	 * @return the decoded header
	 * @throws Exception on read or parse errors
	 */
	private GR69Header readerHeader(LineNumberReader reader) throws Exception {
		GR69Header result = new GR69Header();
		// first line is skipped
		readLine(reader);

		for (int i = 0; i < 20; i++) {
			result.Bcomments[i] = readLine(reader);
		}

		String beginLine = readLine(reader);
		// class line is skipped
		readLine(reader);
		String speedLine = readLine(reader);
	        
		// These are fixed columns on the first comment line: from date at 28, to date at 39, road
		// at 60 to 115, and the two directions after that.
		result.fromDate = sdf.parse(result.Bcomments[0].substring(28, 34));
		result.toDate = sdf.parse(result.Bcomments[0].substring(39, 45));
		result.road = result.Bcomments[0].substring(60, 115).trim();
		result.dir[0] = result.Bcomments[0].substring(116, 127).trim().toUpperCase();
		result.dir[1] = result.Bcomments[0].substring(128, 139).trim().toUpperCase();
		
			  
		// These are fixed columns on the "*BEGIN" line, so a shorter line throws.
		result.Configuration_Number = Integer.parseInt(beginLine.substring(7, 9));
		result.File_Number = Integer.parseInt(beginLine.substring(10, 12));
		result.Site_Number = beginLine.substring(13, 21);
		result.Record_Interval = Integer.parseInt(beginLine.substring(22, 26));
		result.status = Integer.parseInt(beginLine.substring(27, 28));
		result.Battery_Voltage = Double.parseDouble(beginLine.substring(29, 32));
		
		result.setNumberOfSpeedsClasses(13, 13);
		
		for (int i = 0; i < 13; i++)
			result.speeds[i] = Integer.parseInt(speedLine.substring(12 + i * 5, 15 + i*5));
		return result;
	}

	private void convertRec(String classLine, String speedLine, GR69Header header, GR69Record result, GregorianCalendar gc) throws Exception {
		if (header.hasClasses()) {
			// The record layout is "yyMMdd kkmm L" followed by 4-digit counts at column 14 + 5i.
			// When both lines are present, the speed line's date and lane replace those from the
			// class line.
			result.date = readTime(classLine, gc);
			result.lane = Integer.parseInt(classLine.substring(12,13));
			for (int i = 0; i < result.classes.length; i++)
				result.classes[i] = Integer.parseInt(classLine.substring(14+i*5, 18+i*5));
		}
		if (header.hasSpeeds()) {
			result.date = readTime(speedLine, gc);
			result.lane = Integer.parseInt(speedLine.substring(12,13));
			for (int i = 0; i < result.speeds.length; i++)
				result.speeds[i] = Integer.parseInt(speedLine.substring(14+i*5, 18+i*5));			
		}
	}

	/**
	 * Reads the time from a record
	 * @param line the record line
	 * @param calendar calendar used for the conversion
	 * @return the time in epoch millis
	 */
	private long readTime(String line, GregorianCalendar calendar) {
		int year = Integer.parseInt(line.substring(0, 2));
		calendar.set(Calendar.YEAR, TimeUtils.fixY2K(year));
		calendar.set(Calendar.MONTH, Integer.parseInt(line.substring(2, 4)) - 1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(line.substring(4, 6)));
		// Subtracting one hour undoes the extra hour GR69Writer adds, so a stamp of 24:00 maps
		// back to the start of the hour, 23:00.
		calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(line.substring(7, 9)) - 1);
		calendar.set(Calendar.MINUTE, Integer.parseInt(line.substring(9, 11)));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception {
		LineNumberReader reader = new LineNumberReader(new FileReader(file));
		try {
			GR69Header header = readerHeader(reader);
			return header.toSite();
		} finally {
			reader.close();
		}
	}

}
