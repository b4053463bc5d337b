package com.caldelin.wim.jamar;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JamarTF2TxtDecoder {
	
	public class JamarTF2TxtFile {
		public final JamarTextDecoder.JamarTextHeader header = new JamarTextDecoder.JamarTextHeader();

		public final List<TF2SensorRec> detections = new ArrayList<TF2SensorRec>();
	}

	public class TF2SensorRec {
		public int Number;

		public int Sensor;

		public final TimeUtils.DateTimeElements DateTime = new TimeUtils.DateTimeElements();

		/**
		 * Time stamp in milliseconds.
		 */
		public long TimeStamp;
	}//~TF2SensorRec
	
	/**
	 * 
	 * @param f
	 * @param loadBody
	 * @return
	 * @throws IOException
	 */
	public JamarTF2TxtFile load(File f, boolean loadBody)
			throws IOException {
		JamarTF2TxtFile result = new JamarTF2TxtFile();
		BufferedReader reader = new BufferedReader(new FileReader(f));
		try {
			load(reader, loadBody, result);
		} finally {
			reader.close();
		}
		return result;
	}

	/**
	 * Skips to the "Number" column header line, then reads the tab separated records if requested.
	 * @param reader
	 */
	public void load(BufferedReader reader,
			boolean loadBody, JamarTF2TxtFile result) throws IOException {
		String line = reader.readLine();
		// Everything up to and including the "Number" line is skipped; with no such line, nothing
		// is read.
		while ((line != null) && (! line.startsWith("Number")))
			line = reader.readLine();
		
		// -------------------------- body --------------------------
		// test, rather than body parsing
		if (! loadBody)
			return;
		// Each record needs five tab separated fields, or indexing throws
		// ArrayIndexOutOfBoundsException; a blank line also fails to parse.
		line = reader.readLine();
		while (line != null) {
			String[] fields = StringTool.split(line, '\t');
			TF2SensorRec rec = toSensorRec(fields);
			result.detections.add(rec);
			line = reader.readLine();
		}//~EOF
	}

	/**
	 * 
	 * @param fields
	 * @return
	 */
	private TF2SensorRec toSensorRec(final String[] fields) {
		TF2SensorRec result = new TF2SensorRec();
		result.Number = Integer.parseInt(fields[0]);
		result.Sensor = Integer.parseInt(fields[1]);
		parseDate(fields[2], fields[3], result.DateTime);
		// double e.g. 597.284
		result.TimeStamp = (long)(1000 * Double.parseDouble(fields[4])); // seconds to milliseconds
		return result;
	}

	/**
	 * 
	 * @param date
	 * @param time
	 * @param result
	 */
	private void parseDate(final String date, final String time, TimeUtils.DateTimeElements result) {
		// 04/09/2013 01:23:32 AM
		int[] m_d_y = StringTool.splitInt(date, "/");
		String[] time_period = StringTool.split(time, ' ');
		int[] h_m_s = StringTool.splitInt(time_period[0], ":");
		// date
		result.year = m_d_y[2];
		// Month is made zero based; year is stored as written, e.g. 2013.
		result.month =  m_d_y[0] - 1;
		result.day = m_d_y[1];
		// time
		result.minute = h_m_s[1];
		result.second = h_m_s[2];
		// The hour is set from the 12 hour clock value together with the AM or PM suffix; the time
		// must have that suffix after a space.
		TimeUtils.AM_PM.fromString(time_period[1]).setHour(h_m_s[0], result);
	}
	
}//~ class JamarTF2TxtDecoder
