/*
 * Keeps per-year rules for annual station statistics as properties files in the configured history
 * directory, each named by its ending year, with "0.properties" holding the default year. getRules
 * reads a year's file and maps its keys onto an AnnualProcessRules. If the file is missing or
 * cannot be parsed, it falls back to fresh rules that take only the peak hour flag from the
 * default year. saveRules writes the same five keys back. AnnualProcessRules turns a seasonal
 * start month into a twelve-month window that may begin in the previous calendar year.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

public class AnnualStationStatisticsYearHistory {
	private final File homeDir;
	
	public static class DefaultProcessRules {
		/**
		 * Default value of usePeakHourFactoringForShortTerm
		 */
		public boolean usePeakHourFactoringForShortTerm = true;
	}
	
	public static class AnnualProcessRules {
		public final int yearEnding;
		
		private AnnualProcessRules(int yr) {
			this.yearEnding = yr;
		}
		
		
		/**
		 * By default the year ends in 12/31 (has 12 month cycle); use 
		 * month values 0...11 (i.e. month-1) to set a different end-of-year
		 */
		public int startMonthForSeasonalFactors = 0;

		public int getEndingMonthForSeasonalFactors() {
			// With a start month of 3 (April) the window ends in month 2 (March), and with a start
			// month of 0 it ends in month 11 (December).
			return startMonthForSeasonalFactors == 0 ? 11 : startMonthForSeasonalFactors-1;
		}
		
		public int getYearStartingForSeasonalFactors() {
			// With start month 3 and yearEnding 2020, the window begins in 2019, so any
			// non-January start pulls the first months into the prior year.
			return startMonthForSeasonalFactors == 0 ? this.yearEnding : this.yearEnding-1;
		}
		
		
		public int computeYear(int factorMonth) {
			if (this.startMonthForSeasonalFactors == 0) return this.yearEnding;
			// Months at or after the start month belong to the earlier calendar year. With start 3
			// and yearEnding 2020, month 5 maps to 2019 and month 1 maps to 2020.
			return factorMonth >= this.startMonthForSeasonalFactors ? this.yearEnding-1 : this.yearEnding;
		}
		
		
		/**
		 * Accepts a year and month only if they fall inside this rule's twelve-month window.
		 */
		public boolean getIsValid(int yearOfData, int monthOfData) {
			if (this.startMonthForSeasonalFactors == 0 && yearOfData==this.yearEnding) {
				return true;
			} else if (this.startMonthForSeasonalFactors == 0 && yearOfData!=this.yearEnding) {
				return false;
			}
				
			// With start 3 and yearEnding 2020, April 2019 through March 2020 pass, while April
			// 2020 or March 2019 fall through to false.
			if (monthOfData >= this.startMonthForSeasonalFactors && yearOfData==this.yearEnding-1) {
				return true;
			} else if (monthOfData < this.startMonthForSeasonalFactors && yearOfData==this.yearEnding) {
				return true;
			}
			return false;
		}
		
		
		/**
		 * Starting date for this year.
		 */
		public GregorianCalendar getStartCalendar() {
			return TimeUtils.newCalendar(this.getYearStartingForSeasonalFactors(), this.startMonthForSeasonalFactors, 1);
		}

		
		/**
		 * Returns the first day of the given month inside the window. With start 3 and yearEnding
		 * 2020, month 6 gives July 1 2019 and month 1 gives February 1 2020.
		 */
		public GregorianCalendar getMonth(int monthJanEq0) {
			if (monthJanEq0 == this.startMonthForSeasonalFactors) return this.getStartCalendar();
			if (monthJanEq0 > this.startMonthForSeasonalFactors) {
				GregorianCalendar result = this.getStartCalendar();
				// The start calendar is already on day 1 of the starting year, so only the month
				// needs to move.
				result.set(Calendar.MONTH, monthJanEq0);
				return result;
			}
			return TimeUtils.newCalendar(this.getYearStartingForSeasonalFactors()+1, monthJanEq0, 1);
		}
		
		/**
		 * Exclusive date: [first date in year], [end date], where end date 
		 * is calculated as [start date for year]+1 year.
		 */
		public long getEndDate() {
			GregorianCalendar result = this.getStartCalendar();
			// With start 3 and yearEnding 2020 this is April 1 2019 plus one year, April 1 2020,
			// which is the first instant outside the window.
			result.add(Calendar.YEAR, 1);
			return result.getTimeInMillis();
		}
		
		public boolean canEditStationFactors = true;
		
		public boolean canEditStationTrafficData = true;
		
		public boolean canEditSegmentTrafficData = true;
		
		/**
		 * This value is defaulted to value "#usePeakHourFactoringForShortTerm" 
		 * contained in in default year (0).
		 */
		public boolean usePeakHourFactoringForShortTerm = true;
		
	}
	
	
	public AnnualStationStatisticsYearHistory(Configuration configuration) {
		this.homeDir = configuration.getAnnualStatsHistoryDir();
	}
	
	
	
	public void saveRules(AnnualProcessRules newRules) throws IOException {
		final Properties props = setRules(newRules);
		// Writes to "<yearEnding>.properties", the same file that loadProperties reads, so a saved
		// year replaces any earlier rules for it.
		final File f = new File(this.homeDir, newRules.yearEnding+".properties");
		PropertiesIO.store(props, f);
	}
	
	
	public AnnualProcessRules getRules(int yearEnding) {
		try {
			final Properties p = this.loadProperties(yearEnding);
			return getRules(yearEnding, p);
		} catch (Exception ex) {
			final DefaultProcessRules defaultRules = getDefaultRules();
			AnnualProcessRules rules = new AnnualProcessRules(yearEnding);
			rules.usePeakHourFactoringForShortTerm = defaultRules.usePeakHourFactoringForShortTerm;
			return rules;
		}
	}
	
	
	public DefaultProcessRules getDefaultRules() {
		final DefaultProcessRules result = new DefaultProcessRules();
		// Year 0 holds the defaults. A missing or unreadable file leaves the peak hour flag true.
		final File f = new File(this.homeDir, "0.properties");
		if (f.exists()) {
			try {
				final Properties p = PropertiesIO.load(f);
				result.usePeakHourFactoringForShortTerm = Boolean.parseBoolean(p.getProperty("shortterm.usepeakhourfactoring", Boolean.toString(result.usePeakHourFactoringForShortTerm)));
			} catch (Exception ex) {
				//just revert to defaults
			}
		}
		return result;
	}
	
	
	private Properties loadProperties(int yearEnding) throws Exception {
		final File f = new File(this.homeDir, yearEnding+".properties");
		// Throwing here sends getRules(int) into its fallback rather than building rules from an
		// empty property set.
		if (!f.exists()) throw new FileNotFoundException();

		final Properties p = PropertiesIO.load(f);
		return p;
	}

	
	private AnnualProcessRules getRules(int yearEnding, Properties p) {
		AnnualProcessRules result = new AnnualProcessRules(yearEnding);
		// Each property missing from the file keeps the field's initial value, except the peak hour
		// flag, which takes the default year's value; Integer.parseInt
		// throws on a bad month, which the caller turns into defaults.
		result.startMonthForSeasonalFactors = Integer.parseInt(p.getProperty("stations.factors.seasonalstartmonth", Integer.toString(result.startMonthForSeasonalFactors)));
		result.canEditStationFactors = Boolean.parseBoolean(p.getProperty("stations.factors.editable", Boolean.toString(result.canEditStationFactors)));
		result.canEditStationTrafficData = Boolean.parseBoolean(p.getProperty("stations.statistics.editable", Boolean.toString(result.canEditStationTrafficData)));
		result.canEditSegmentTrafficData = Boolean.parseBoolean(p.getProperty("segments.statistics.editable", Boolean.toString(result.canEditSegmentTrafficData)));
		// Reads the default year file again on every call, so a year file without this key follows
		// the current default.
		result.usePeakHourFactoringForShortTerm = Boolean.parseBoolean(p.getProperty("shortterm.usepeakhourfactoring", Boolean.toString(getDefaultRules().usePeakHourFactoringForShortTerm)));
		return result;
	}

	
	/**
	 * Key names must match those read in getRules(int, Properties), or saved values would come
	 * back as defaults.
	 */
	private Properties setRules(AnnualProcessRules rules) {
		Properties result = new Properties();
		result.setProperty("stations.factors.seasonalstartmonth", Integer.toString(rules.startMonthForSeasonalFactors));
		result.setProperty("stations.factors.editable", Boolean.toString(rules.canEditStationFactors));
		result.setProperty("stations.statistics.editable", Boolean.toString(rules.canEditStationTrafficData));
		result.setProperty("segments.statistics.editable", Boolean.toString(rules.canEditSegmentTrafficData));
		result.setProperty("shortterm.usepeakhourfactoring", Boolean.toString(rules.usePeakHourFactoringForShortTerm));
		return result;
	}
	
	
	
	
	
}
