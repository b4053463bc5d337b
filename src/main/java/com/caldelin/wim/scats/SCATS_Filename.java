/*
 * Builds text-report file names from a site id and a date. Also splits event-log names of the form
 * region, underscore, yyyyMMdd date, dot, extension into a region string and a millisecond
 * timestamp.
 */
package com.caldelin.wim.scats;

import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TimedObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SCATS_Filename {
	
	private final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyyMMdd");
	
	/**
	 * Zero-pads the site id through writeAndPad5, so site 42 yields TF_00042_ followed by the
	 * yyyyMMdd date and .txt.
	 */
	public String makeTXTFileName(Date date, int siteid) {
		StringBuilder result = new StringBuilder();
		result.append("TF_");
		SCATSTextFormatter.writeAndPad5(result, siteid, '0');
		result.append('_');
		result.append(sdf.format(date));
		result.append(".txt");
		return result.toString();
	}
	
	public static EVLFilename parseEVL(String fileName) throws Exception {
		return new EVLFilename(fileName);
	}
	
	public static class EVLFilename implements TimedObject {
		public final String REGION;
		public final long date;
		
		public static boolean matchLwr(String fileNameLwrCase) {
			return fileNameLwrCase.endsWith(".evl");
		}

		/**
		 * A name with no underscore, or no dot after the underscore, makes substring throw before
		 * the date is parsed.
		 */
		public EVLFilename(String name) throws Exception{
			int pos = name.indexOf('_');
			REGION = name.substring(0, pos);
			int pos2 = name.indexOf('.', pos+1);
			String DATE = name.substring(pos+1, pos2);
			date = RawFmtUtils.simpleDateFormat("yyyyMMdd").parse(DATE).getTime();
		}

		@Override
		public long getTime() {
			return date;
		}
	}
}
