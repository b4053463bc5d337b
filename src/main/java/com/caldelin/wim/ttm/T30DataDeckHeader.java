/*
 * Collects the header lines of one data deck block into named values. Each line holds an
 * 11-character name padded with spaces, and the value starts at column 11. addLine stores single
 * values for date, mode, increment, operator, job number and overlay, and appends to lists for
 * names starting with STREET or COMMENT. getTime needs a DATE line to have been added first, since
 * date stays null until then.
 */
package com.caldelin.wim.ttm;

import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class T30DataDeckHeader {
	/**
	 * Dates are parsed as day, month and two-digit year, with one formatter shared by every
	 * header.
	 */
	private static SimpleDateFormat sdf = TimeUtils.simpleDateFormat("dd/MM/yy");
	
	public static final String DATE = "DATE";
	public static final String MODE = "MODE";
	public static final String INCREMENT = "INCREMENT";
	public static final String OPERATOR = "OPERATOR";
	public static final String JOB_NUMBER = "JOB NUMBER";
	public static final String OVERLAY = "OVERLAY";
	public static final String STREET = "STREET";
	public static final String COMMENT = "COMMENT";
	
	Date date;
	String mode;
	int increment;
	String operator;
	String jobNum;
	String overlay;
	List streets = new ArrayList();
	List comments = new ArrayList();
	
	public long getTime() {
		return date.getTime();
	}
	
	/**
	 * A line shorter than 11 characters throws from substring, and a non-numeric INCREMENT throws
	 * NumberFormatException. An unknown name is ignored, and a repeated single field keeps its
	 * last value; values are not trimmed.
	 */
	public void addLine(String line) throws Exception {
		String field = getField(line);
		String value = line.substring(11);
		
		if (field.equals(DATE)) {
			date = sdf.parse(value);
		}
		if (field.equals(MODE)) {
			mode = value;
		}
		if (field.equals(INCREMENT)) {
			increment = Integer.parseInt(value);
		}
		if (field.equals(OPERATOR)) {
			operator = value;
		}
		if (field.equals(JOB_NUMBER)) {
			jobNum = value;
		}
		if (field.equals(OVERLAY)) {
			overlay = value;
		}
		if (field.startsWith(STREET)) {
			streets.add(value);
		}
		if (field.startsWith(COMMENT)) {
			comments.add(value);
		}
	}

	/**
	 * Drops trailing spaces from the 11-character name by scanning back from index 10 while inner
	 * spaces stay, so "JOB NUMBER " gives "JOB NUMBER" and an all-blank name gives an empty
	 * string.
	 */
	private String getField(String line) {
		String field = line.substring(0, 11);
		for (int i=10; i>-1; i--) {
			if (field.charAt(i)!=' ') {
				return field.substring(0, i+1);
			}
		}
		return "";
	}
}
