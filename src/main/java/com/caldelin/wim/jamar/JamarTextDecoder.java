/*
 * Reads a comma-separated count file whose first four lines form the header: start date, start
 * time and site code (each taken from the second comma field), then street names. load keeps the
 * first line after the header and every third line after it, splitting each on commas. doProduce
 * turns these rows into tallies with toTallies, seeded from the header start time, and forwards
 * them with location-ID binding. getStationId reads only the header and returns the site code.
 */
package com.caldelin.wim.jamar;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class JamarTextDecoder extends TrafficFileDecoder {
	/**
	 * Parses the joined date and time as month/day/year with a 12-hour clock and AM/PM marker.
	 */
	private final SimpleDateFormat sdfHeader=TimeUtils.simpleDateFormat("MM/dd/yyyy hh:mm a");
	private final SimpleDateFormat stf=TimeUtils.simpleDateFormat("");
	@Override
	public void doProduce(String rawFile) throws Exception {
		BufferedReader br=new BufferedReader(new FileReader(rawFile));
		try{
			JamarTextHeader header=readHeader(br);
			ArrayList<String[]> data=load(br);
			ArrayList<HourlyTallyRecord> tallies=toTallies(header, data);
			goForward(tallies, LocationBindingMethod.LocID);
		}finally{
			br.close();
		}
	}
	@Override
	public String getStationId(File file) throws Exception {
		BufferedReader br=new BufferedReader(new FileReader(file));
		try{
			JamarTextHeader header=readHeader(br);
			return header.siteCode;
		}finally{
			br.close();
		}
	}
	
	private ArrayList<String[]> load(BufferedReader br) throws IOException {
		ArrayList<String[]> result=new ArrayList<String[]>();
		String strLine;
		while((strLine=br.readLine())!=null){
			String[] parts=StringTool.split(strLine, ',');
			result.add(parts);
			// skip the two lines following each data line
			br.readLine();
			br.readLine();
		}
		return result;
	}
	private ArrayList<HourlyTallyRecord> toTallies(JamarTextHeader header, ArrayList<String[]> data) {
		ArrayList<HourlyTallyRecord> result=new ArrayList<HourlyTallyRecord>();
		GregorianCalendar gc=TimeUtils.newCalendar(header.getStartTime());
		for(String[] ss:data){
			
		}
		
		return result;
	}
	private JamarTextHeader readHeader(BufferedReader br) throws IOException, ParseException {
		JamarTextHeader result=new JamarTextHeader();
		String startDate=readCommaSep(br.readLine())[1];
		String startTime=readCommaSep(br.readLine())[1];
		// Date and time are joined with one space to match sdfHeader; a mismatch throws
		// ParseException before any other header field is set.
		result.startTime=TimeUtils.newCalendar(sdfHeader.parse(startDate+" "+startTime).getTime());
		result.siteCode=readCommaSep(br.readLine())[1];
		String streetNames=br.readLine();
		result.streetNames=StringTool.split(streetNames, ',');
		return result;
	}
	private String[] readCommaSep(String line) {
		return StringTool.split(line, ',');
	}
	/**
	 * startTime is set only by readHeader, so getStartTime needs a header produced by it.
	 */
	public static class JamarTextHeader implements TrafficFileHeader{
		public long getStartTime() {
			return startTime.getTimeInMillis();
		}
		protected GregorianCalendar startTime;
		protected String siteCode;
		public String fileName;
		protected String[] streetNames;
		@Override
		public String getStationID() {
			return siteCode;
		}
		@Override
		public boolean isMetricOrUSC() {
			return true;
		}
	}

}
