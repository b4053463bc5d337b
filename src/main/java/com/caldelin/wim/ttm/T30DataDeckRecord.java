/*
 * Holds one tally line as a time of day and 30 per-button counts. sum adds the counts, and getTime
 * gives the time of day in milliseconds, where minute 45 adds 2,700,000.
 */
package com.caldelin.wim.ttm;

import com.wellalin.traffic.common.TimeUtils;

public class T30DataDeckRecord {
	public static final int BUTTONS = 30;
	
	int[] buttonValues = new int[BUTTONS];
	int hour;
	int minute;
	
	public int sum() {
		int result = 0;
		for (int i=0; i<buttonValues.length; i++) {
			result += buttonValues[i];
		}
		return result;
	}
	
	public long getTime() {
		return this.hour*TimeUtils.MSEC_IN_HOUR + this.minute*60*1000;
	}
	
	public void clear() {
		hour=0;
		minute=0;
		for (int i=0; i<buttonValues.length; i++) {
			buttonValues[i] = 0;
		}
	}
}
