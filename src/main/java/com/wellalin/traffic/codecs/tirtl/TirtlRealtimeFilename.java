/*
 * Parses a realtime filename of the form station_type_[…_]date_time_±zone[_increment].ext[.zipext]
 * into the inherited station, type, date/time, timezone and increment fields, and rebuilds the
 * name from those fields with toFileName. The day listing methods clone the object by passing
 * toFileName() back through the String constructor. They then change only the clone's time fields
 * (and period), so the original is left untouched.
 */
package com.wellalin.traffic.codecs.tirtl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TirtlRealtimeFilename extends TirtlFilenameInfoData {
                                	
	public String zipExt;
	
	public TirtlRealtimeFilename() {
		
	}
	
	public TirtlRealtimeFilename(File file) {
		this(file.getName());
	}
	
	/**
	 * The extension starts at the first '.', so "a_b_20200105_083000_+1000_m15.csv.gz" gives name
	 * "a_b_20200105_083000_+1000_m15" and _ext "csv.gz". The name is split on '_' into parts, here
	 * six: a, b, 20200105, 083000, +1000, m15.
	 */
	public TirtlRealtimeFilename(String fname) {
		int countUnderscores=0;
		int extPos=fname.indexOf('.');
		String _ext=fname.substring(extPos+1);
		String name=fname.substring(0,extPos);
		for (int i=0;i<name.length();i++) {
			if (name.charAt(i)=='_') {
				countUnderscores++;
			}						
		}
		int[] underscorePos =new int[countUnderscores];
		String[] parts=new String[countUnderscores+1];
		underscorePos[0]=name.indexOf('_',0);
		parts[0]=name.substring(0,underscorePos[0]);
		for (int i=1;i<underscorePos.length;i++) {			
			underscorePos[i]=name.indexOf('_',underscorePos[i-1]+1);			
			parts[i]=name.substring(underscorePos[i-1]+1,underscorePos[i]);
		}
		parts[parts.length-1]=name.substring(underscorePos[underscorePos.length-1]+1);
		stationID=parts[0];
		dataType=parts[1];
		
		// The date sits four parts from the end when an increment part follows. Without one
		// ("a_b_20200105_083000_+1000"), parts[1] is "b", which does not start with a digit, so
		// the index moves to 2.
		int dateArrayIndex=parts.length-4;
		if (!Character.isDigit(parts[dateArrayIndex].charAt(0))) {
			dateArrayIndex++;
		}
		
		String date=parts[dateArrayIndex];
		String time=parts[dateArrayIndex+1];
		
		dateTime.year=Integer.parseInt(date.substring(0,4));
		// Month is stored zero-based, so "01" becomes 0; toFileName adds the 1 back.
		dateTime.month=Integer.parseInt(date.substring(4,6))-1;
		dateTime.day=Integer.parseInt(date.substring(6));
		
		dateTime.hour=Integer.parseInt(time.substring(0,2));
		dateTime.minute=Integer.parseInt(time.substring(2,4));
		dateTime.second=Integer.parseInt(time.substring(4));
		
		dateTime.reCompute();
		
		
		char signOfTimezone=parts[dateArrayIndex+2].charAt(0);
		// The digits after the sign are read as one number, so "+1000" gives 1000 and "-0930"
		// gives -930.
		timeZone=Integer.parseInt(parts[dateArrayIndex+2].substring(1));
		if (signOfTimezone=='-') {
			timeZone=-timeZone;
		}
	
		// True only when a part remains after the timezone, e.g. six parts with the date at index
		// 2.
		boolean hasTimeIncrementField = parts.length>dateArrayIndex+3;
		if (hasTimeIncrementField) {
			String incr=parts[parts.length-1];
			TirtlFilenameTimePeriod incrementType=TirtlFilenameTimePeriod.fromChar(incr.charAt(0));
			int incrementValue=Integer.parseInt(incr.substring(1));
			
			super.setIncrement(incrementType,incrementValue);
		}
		
		// A second '.' in the extension splits off a trailing archive extension: "csv.gz" gives
		// ext "csv" and zipExt "gz".
		int zipExtPos=_ext.indexOf('.');
		if (zipExtPos>-1) {
			ext=_ext.substring(0,zipExtPos);
			zipExt=_ext.substring(zipExtPos+1);
		}
		else {
			ext=_ext;
		}				
		
	}

	/**
	 * Copies only station and type; date, timezone and extension keep their defaults.
	 */
	public TirtlRealtimeFilename(TirtlFilename.TirtlFilenameInfo tfni) {
		this.stationID=tfni.stationID;
		this.dataType=tfni.dataType;
	}

	/**
	 * Each date and time field is zero-padded to two digits, so hour 8 is written "08". The name
	 * always ends with '_', the increment string, '.' and ext.
	 */
	public String toFileName() {
		final StringBuilder result=new StringBuilder(stationID);
		result.append('_');
		result.append(dataType);
		result.append('_');
		
		result.append(dateTime.year);
		int month=dateTime.month+1;
		if (month<10) {
			result.append('0');
		}
		result.append(month);
		
		if (dateTime.day<10) {
			result.append('0');
		}
		result.append(dateTime.day);
		result.append('_');
		
		if (dateTime.hour<10) {
			result.append('0');
		}
		result.append(dateTime.hour);
		
		if (dateTime.minute<10) {
			result.append('0');
		}
		result.append(dateTime.minute);
		
		if (dateTime.second<10) {
			result.append('0');
		}
		result.append(dateTime.second);
		result.append('_');
		
		result.append(this.timeZone>=0?'+':'-');
		// sign is written separately, digits are zero padded to four places
		int absTimeZone=Math.abs(this.timeZone);
		if (absTimeZone<1000) {
			result.append('0');
		}
		if (absTimeZone<100) {
			result.append('0');
		}
		if (absTimeZone<10) {
			result.append('0');
		}		
		result.append(absTimeZone);
		result.append('_');
		
		result.append(this.getIncrementAsString());
		result.append('.');
		result.append(this.ext);
		
		if (zipExt!=null) {
			result.append('.');
			result.append(zipExt);
		}
		
		return result.toString();
	}

	
	/**
	 * Chooses the listing by the inherited period; any other period yields an empty list.
	 */
	public List<String> getAllPeriodsForDay() {
		switch (period) {
		case m:
			return getAll15MinutesForDay();			
		case h:
			return getAllHoursForDay();
		case d:
			ArrayList<String> result = new ArrayList<String>();
			result.add(getDailyFile());
			return result;				
		default:
				return new ArrayList<String>();			
		}	
	}
	
	/**
	 * Produces 96 names, one for each quarter hour from 00:00 to 23:45, with seconds zeroed, on
	 * this object's date.
	 */
	public List<String> getAll15MinutesForDay() {
		List<String> result=new ArrayList<String>();
		TirtlRealtimeFilename cloned=new TirtlRealtimeFilename(toFileName());
		cloned.dateTime.second=0;
		for (int hour=00;hour<24;hour++) {
			cloned.dateTime.hour=hour;
			for (int min=00;min<60;min+=15) {
				cloned.dateTime.minute=min;
				result.add(cloned.toFileName());
			}			
		}
		return result;
	}
	
	
	/**
	 * Produces 24 names, one for each hour on the hour.
	 */
	public List<String> getAllHoursForDay() {
		List<String> result=new ArrayList<String>();
		TirtlRealtimeFilename cloned=new TirtlRealtimeFilename(toFileName());
		cloned.dateTime.second=0;		
		for (int hour=00;hour<24;hour++) {
			cloned.dateTime.hour=hour;
			cloned.dateTime.minute=0;
			result.add(cloned.toFileName());					
		}
		return result;
	}
	
	/**
	 * The clone's period is forced to d so the name carries the daily increment at midnight.
	 */
	public String getDailyFile() {
		TirtlRealtimeFilename cloned=new TirtlRealtimeFilename(toFileName());
		cloned.dateTime.second=0;
		cloned.dateTime.minute=0;
		cloned.dateTime.hour=0;
		cloned.period=TirtlFilenameTimePeriod.d;
		return cloned.toFileName();
	}
		
}
