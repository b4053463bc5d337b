/*
 * Shows speeds in miles per hour while keeping them in kilometres per hour internally, dividing by
 * KILOMETRES_PER_MILE to format and multiplying by it to parse.
 */
package com.wellalin.traffic;

import java.text.DecimalFormat;

public class BritishImperialUnitFormatter extends MetricUnitFormatter {

	private DecimalFormat df = new DecimalFormat("0");
	
	public BritishImperialUnitFormatter(String lang, String dateFormat) {
		super(lang, dateFormat);
		
		df.setGroupingSize(0);
	}

	public String getSpeedUnits() {
		return UNITS_MPH();
	}

	/**
	 * Synchronized because every call reconfigures the one shared DecimalFormat.
	 */
	public synchronized String formatSpeed(double amt, int scale) {
		df.setMinimumFractionDigits(scale);
		df.setMaximumFractionDigits(scale);
		return df.format(amt/KILOMETRES_PER_MILE);
	}

	public double parseSpeed(String amt) {
		return Double.parseDouble(amt) * KILOMETRES_PER_MILE;
	}
}
