/*
 * Converts between dated file names: a binned file named yyyymmdd.csv and its vehicle log named
 * vlog_yyyy-mm-dd.csv in the same directory, both parsed by fixed character positions.
 */
package com.caldelin.wim.trafficvision;

import java.io.File;

public class TVCodes {

	public static char COMMENT   = '#';

	
	// e.g. vlog_2010-01-01.csv
	public static int[] decodeVLogCSVFilenameDate(String name){
		// The positions assume the 'vlog_' prefix, so 'vlog_2010-01-01.csv' gives 2010, 1, 1;
		// non-digits throw NumberFormatException.
		int[] result = new int[3];
		result[0] = Integer.parseInt(name.substring( 5,  9)); // year
		result[1] = Integer.parseInt(name.substring(10, 12)); // month
		result[2] = Integer.parseInt(name.substring(13, 15)); // day
		return result;
	}
	// e.g. 20100101.csv
	public static int[] decodeBinnedCSVFilenameDate(String name){
		int[] result = new int[3];
		result[0] = Integer.parseInt(name.substring(0, 4)); // year
		result[1] = Integer.parseInt(name.substring(4, 6)); // month
		result[2] = Integer.parseInt(name.substring(6, 8)); // day
		return result;
	}
	
	public static String toVehicleLogFilename(int[] dates){
		StringBuilder result = new StringBuilder("vlog_");
		result.append(dates[0]).append('-');
		// Month and day are zero-padded to two digits, so {2010, 1, 1} becomes
		// 'vlog_2010-01-01.csv'.
		if (dates[1] < 10){
			result.append('0');
		}
		result.append(dates[1]).append('-');
		if (dates[2] < 10){
			result.append('0');
		}
		result.append(dates[2]).append(".csv");
		return result.toString();
	}
	
	public static File getVehicleLogDataFile(File binnedFile){
		int[] ymd = TVCodes.decodeBinnedCSVFilenameDate(binnedFile.getName());
		String vlogName = TVCodes.toVehicleLogFilename(ymd);
		// For example, '20100101.csv' maps to 'vlog_2010-01-01.csv' beside it.
		return new File(binnedFile.getParentFile(), vlogName);
	}

	
}
