/*
 * Parses and builds 11-character LTPP file names. A name is made of a data-type letter, a
 * 2-character state code, a 4-character SHRP id, one separator character, and three characters
 * coding month, day and year. fromString fills the public char arrays in place, and getDate and
 * getDateString decode the three date characters from them. A month code above 12 switches the
 * year base from 1954 to 1990. The nested filter reuses one instance to parse every candidate name
 * and rejects any name that fails to parse or decode.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * FileName information for LTPP files
 * 
 */
public class LTPPFilename {
	public char dataType;
	public final char stateCode[] = new char[2];
	public final char SHRP_ID[] = new char[4];
	public final char month_day_year[] = new char[3];
	/**
	 * reset clears every field first, so a name rejected by the length check leaves no characters
	 * from an earlier parse behind.
	 */
	private void reset()
	{
		dataType = 0;
		stateCode[0] = 0; stateCode[1] = 0;
		SHRP_ID[0] = 0; SHRP_ID[1] = 0; SHRP_ID[2] = 0; SHRP_ID[3] = 0; 
		month_day_year[0] = 0; month_day_year[1] = 0;month_day_year[2] = 0; 
	}
	
	public void fromString(String value) throws Exception {
		reset();
		// The character at index 7 is skipped and never checked, so any separator is accepted.
		if(value.length() != 11)
			throw new Exception("Invalid file name: "+value);
		dataType=value.charAt(0);
		// getChars copies indices 1 and 2 into stateCode, then indices 3 to 6 into SHRP_ID.
		value.getChars(1, 3, stateCode, 0);
		value.getChars(3, 7, SHRP_ID, 0);
		month_day_year[0] = value.charAt(8); month_day_year[1] = value.charAt(9); month_day_year[2] = value.charAt(10);
	}
	
	private int convertYearChar(char yearCode, boolean firstHalfOfYears) throws ArithmeticException
	{
		if((yearCode >= '0') && (yearCode <= '9'))
		{
			// Digits add 0 to 9 and letters add 10 to 35 to the chosen base. For example, '5' on
			// the 1990 base gives 1995, and 'A' on the 1954 base gives 1964. Any other character
			// throws ArithmeticException.
			return (yearCode - 48		+	(firstHalfOfYears ? 1954 : 1990));
		}
		else
		if((yearCode >= 'A') && (yearCode <= 'Z'))
		{
			return (yearCode - 65		+ 10	+	(firstHalfOfYears ? 1954 : 1990));
		}
		else
			throw new ArithmeticException();
	}
	
	private char convertYear(int year)
	{
		int years = (year - 1990);
		return '?';
	}
	
	private int convertMonthAndDayChar(char value) throws ArithmeticException
	{
		if(value == '0')
			return 0;
		else
		if((value >= '1') && (value <= '9'))
		{
			// '1' to '9' give 1 to 9 and 'A' to 'Z' give 10 to 35, so 'C' is 12.
			return (value - 49		+	1);
		}
		else
		if((value >= 'A') && (value <= 'Z'))
		{
			return (value - 65		+ 10	);
		}
		else
			throw new ArithmeticException();
	}
	private char convertMonthAndDay(int value) throws ArithmeticException
	{
		// Values of 0 or less encode as '0', 1 to 9 as a digit and 10 to 35 as 'A' to 'Z'. Anything larger throws.
		if(value <= 0)
			return '0';
		else
		if(value < 10)
			return Character.forDigit(value, 10);
		else
		if(value <= 35)
			return (char)('A' + value - 10);
		else
			throw new ArithmeticException();
	}
	private int[] convertMonthAndYear(char monthCode, char yearCode) throws ArithmeticException
	{
		int[] result = new int[2];
		int myMonth = convertMonthAndDayChar(monthCode);
		// Month values 1 to 12 use the 1954 year base. Values of 13 or more have 12 subtracted and
		// use the 1990 base, so month code 'D' (13) means January on the 1990 base.
		boolean firstHalfOfYears = (myMonth < 13); 
		result[0] = myMonth - (firstHalfOfYears ? 0 : 12);
		result[1] = convertYearChar(yearCode, firstHalfOfYears);
		return result;
	}
	
	/**
	 * Trace for the name "W011234.C5A": the month 'C' is 12, which is below 13, so the base is
	 * 1954. The year 'A' then gives 1964 and the day '5' gives 5. Subtracting 1 turns the 1-based
	 * month into the index passed to newCalendar.
	 */
	public Date getDate() throws ArithmeticException {
		int[] monthyear = 	convertMonthAndYear(month_day_year[0], month_day_year[2]);
		int date = 				convertMonthAndDayChar(month_day_year[1]);
		GregorianCalendar gc = TimeUtils.newCalendar(monthyear[1],monthyear[0]-1,date);
		return gc.getTime();
	}
	
	public void set(LTPPFileDataType dt,String siteId, int year, int month, int day)
	{
		// siteId needs at least 6 characters: 2 for the state code, then 4 for the SHRP id.
		// dataType is taken from dt.
		dataType = dt.name().charAt(0);
		stateCode[0] = siteId.charAt(0);
		stateCode[1] = siteId.charAt(1);
		SHRP_ID[0] = siteId.charAt(2);
		SHRP_ID[1] = siteId.charAt(3);
		SHRP_ID[2] = siteId.charAt(4);
		SHRP_ID[3] = siteId.charAt(5);
		// A month or day above 35 throws here, after dataType, stateCode and SHRP_ID have already
		// been overwritten.
		month_day_year[0] = convertMonthAndDay(month);
		month_day_year[1] = convertMonthAndDay(day);
		month_day_year[2] = convertYear(year);
	}
	
	/**
	 * The same decoding as getDate is used, giving the year followed by the month and day, each
	 * padded to two digits. For example, "W011234.C5A" gives "19641205".
	 */
	public String getDateString() {
		int[] monthyear = 	convertMonthAndYear(month_day_year[0], month_day_year[2]);
		int date = 				convertMonthAndDayChar(month_day_year[1]);
		StringBuilder result = new StringBuilder();
		result.append(monthyear[1]);
		if(monthyear[0]<10) result.append('0');
		result.append(monthyear[0]);
		if(date<10) result.append('0');
		result.append(date);
		return result.toString();
	}
	
	/**
	 * The station code is the 2 state characters followed by the 4 SHRP characters. After a reset
	 * these are NUL characters.
	 */
	public String stationCode() {
		StringBuilder result = new StringBuilder();
		result.append(stateCode);
		result.append(SHRP_ID);
		return result.toString();
	}
	
	public LTPPFileDataType getDataType() throws Exception {
		return LTPPFileDataType.fromChar(dataType);
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(dataType);
		result.append(stateCode);
		result.append(SHRP_ID);
		// A '.' is always written at index 7, whatever character was parsed there.
		result.append('.');
		result.append(month_day_year[0]);
		result.append(month_day_year[1]);
		result.append(month_day_year[2]);
		return result.toString();
	}
	
	/**
	 * One LTPPFilename is shared by all calls, so each accept overwrites the fields left by the
	 * previous name.
	 */
	private static class LTPPFilenameFilter implements FilenameFilter {
		private LTPPFilename f = new LTPPFilename();
		boolean vol, cls, wim;
		String stationCode;
		
		private LTPPFilenameFilter() {
			this(null, true, true, true);
		}
		
		private LTPPFilenameFilter(String sc, boolean v, boolean c, boolean w) {
			stationCode = sc;
			vol = v;
			cls = c;
			wim = w;
		}
		
		@Override
		public boolean accept(File dir, String name) {
			try{
				f.fromString(name);
				// The result is discarded. The call exists so that undecodable date characters
				// throw and the name is rejected.
				f.getDate(); //Ensure that month_day string is valid
				// A null station code accepts names from any station.
				if(stationCode != null)
					if(!f.stationCode().equals(stationCode)) 
						return false;
				// fromChar upper-cases the letter, so 'w' selects W. A letter other than V, C or W
				// makes valueOf throw, and that name is rejected.
				switch(f.getDataType()){
				case V: return vol;
				case C: return cls;
				case W: return wim;
				}
				return true;
			} catch(Exception ex) {
				return false;
			}
		}
	}
	
	/**
	 * The default filter matches any station and all three data types.
	 */
	public static FilenameFilter newFilter() {
		return new LTPPFilenameFilter();
	}
	
	public static FilenameFilter newFilter(String stationCode, boolean vol, boolean cls, boolean wim) {
		return new LTPPFilenameFilter(stationCode, vol, cls, wim);
	}
	
	/**
	 * 
	 * Type of data described by the contents of the files
	 * 
	 */
	public enum LTPPFileDataType{

		/**
		 * The single-letter constant name matches the first character of a file name. The
		 * extension holds a three-letter string.
		 */
		V("VOL",3),
		C("CLA",4),
		W("WGT", 7);
		
		public final String extension;
		private LTPPFileDataType(String ext, int id) {
			extension = ext;
		}
		public static LTPPFileDataType fromChar(char c) {
			return LTPPFileDataType.valueOf(Character.toString(Character.toUpperCase(c)));
		}
		/**
		 * Only the first character is used, so "WGT" and "W" both give W. An empty string throws.
		 */
		public static LTPPFileDataType fromString(String name) {
			return fromChar(name.charAt(0));
		}
	}
}
