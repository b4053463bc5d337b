package com.wellalin.traffic.report.util;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.qa.QADiagnosticsProperty;
import com.wellalin.traffic.qa.QaStandardTallyCheck;
import com.wellalin.traffic.queries.FileReadersQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * A DailyPerformanceQualityAnalyzer provides an analysis of 
 * quality control properties for 24hr periods within a test period.
 */
public class DailyPerformanceQualityAnalyzer {

	//required min and max recorded hours per day
	private static int MIN_HOURS = 24;
	/**
	 * MIN_HOURS and MAX_HOURS are both 24, so any day with fewer than 24 hourly tallies gets
	 * min_hrs and any day with more gets max_hrs; only a day of exactly 24 hours passes.
	 */
	private static int MAX_HOURS = 24;

	//number of hours with zero vehicles at or above which an issue is recorded
	private static int MAX_ZERO_HOURS = 4;

	//table of vendor codes for the site being monitored
	private VehicleStatusRecordEnum[] vendorCodes;
	
	//system tally checks
	private final QaStandardTallyCheck.QCSystemTallyChecks qcc;
	private final List<QADiagnosticsProperty> systemTallyCols;
	private final String fmt;
	
	/** 
	 * Create a new DailyPerformanceQualityAnalyzer for the site
	 * @param site the monitoring station being tested
	 * @throws Exception 
	 */
	public DailyPerformanceQualityAnalyzer(TrafficMonitoringStation site) throws Exception {
		this(site.getFileFormatReader(),
				WimnetWebHelper.getWimnetService().getFileReaders());
	}
	
	public DailyPerformanceQualityAnalyzer(String fmt, FileReadersQuery frq) throws Exception {
		this.fmt = fmt;
		this.qcc = frq.getQCSystemTallyChecks(fmt);
		this.vendorCodes = frq.doQueryLoggerSiteVendorCodes(fmt);

		// A null vendor code table becomes an empty array, so doAnalyze records no per-code values
		// or code-based issues and never dereferences null.
		if (vendorCodes == null) vendorCodes = new VehicleStatusRecordEnum[0];
		if (qcc != null) {
			systemTallyCols = qcc.getTallyProps();
		} else {
			// Without system tally checks the field list is empty rather than null, so getFields
			// callers can always iterate it.
			systemTallyCols = new ArrayList<QADiagnosticsProperty>();
		}
	}
	
	/**
	 * Get the format key, ie the file format for this site
	 * @return
	 */
	public String getFormatKey() {
		return this.fmt;
	}
	
	/** Types of QC issues */
	public enum QCIssue {
		vehweight, vehclass,
		min_hrs, max_hrs, zero_hrs, zero_hrs_66};

	/** 
	 * Create a DailyPerformanceQualityAnalysis object for the summary for
	 * a 24hr period
	 * @param tally24 the day being analysed
	 * @return
	 */
	public DailyPerformanceQualityAnalysis analyzeOneDay(WimnetTally tally24) {
		// doAnalyze builds the object first and may already have added vehclass or vehweight; the
		// hasWeightIssue and hasClassIssue checks below then decide whether those names are added
		// again.
		DailyPerformanceQualityAnalysis result = doAnalyze(tally24); 
		result.setTime(tally24.getTime()); //time
		result.setNumVehicles(getNumVehs(tally24));

		result.setSteerMass(getSteerMass(tally24));

		result.setRecordedHours(getRecordedHours(tally24));
		result.setRecordedHoursWithZero6And7Day(getRecordedHoursWithZero6And7Day(tally24));
		
		//add issues?
		if (result.hasWeightIssue()) result.addIssue(QCIssue.vehweight.toString());
		if (result.hasClassIssue()) result.addIssue(QCIssue.vehclass.toString());
		if (getRecordedHours(tally24) < MIN_HOURS) result.addIssue(QCIssue.min_hrs.toString());
		if (getRecordedHours(tally24) > MAX_HOURS) result.addIssue(QCIssue.max_hrs.toString());
		// The zero-hour issue fires at the threshold, so 4 empty hours in a day is enough (>=),
		// unlike the daytime check which fires on any single empty hour.
		if (getRecordedHoursWithZero(tally24) >= MAX_ZERO_HOURS) result.addIssue(QCIssue.zero_hrs.toString());
		// Any hour from 06:00 to 18:59 with no vehicles marks the day, because daytime gaps are
		// counted separately from the total zero hours.
		if (getRecordedHoursWithZero6And7Day(tally24) > 0) result.addIssue(QCIssue.zero_hrs_66.toString());
		return result;		
	}

	/**
	 * Carry out the analysis of a daily tally.
	 * @param tally24
	 * @return
	 */
	public final DailyPerformanceQualityAnalysis doAnalyze(WimnetTally tally24) {
		// A fresh analysis object is created per day, so both hasIssue flags below start from
		// whatever that constructor sets.
		DailyPerformanceQualityAnalysis dpqa = new DailyPerformanceQualityAnalysis(this.vendorCodes, this.systemTallyCols);
		
		//already recorded an issue?
		boolean hasRecordedClassIssue = dpqa.hasIssue(QCIssue.vehclass.toString());
		boolean hasRecordedWeightIssue = dpqa.hasIssue(QCIssue.vehweight.toString());
		
		//system tally checks
		if (qcc != null) {
			// Each check is evaluated independently; a check that throws leaves its diagnostic
			// value unset and does not stop the others.
			for (QADiagnosticsProperty qc:qcc.getTallyProps()) {
				try {
					double value = qcc.getTallyPropValue(tally24, qc);
					dpqa.setDiagnosticValue(qc.getId(), qc.toString(value));
				} catch (Exception e) {
					//value not available for this check; skip it
				}
			}
		}

		WimnetTally.VendorCodeTally vct = tally24.getVendorCodes();
		// vct.countOfCodes is indexed in step with vendorCodes, so it must hold at least
		// vendorCodes.length entries.
		for (int i = 0; i < vendorCodes.length; i++) {
			dpqa.setValue(i, vct.countOfCodes[i]);

			//Set issues if they occur...
			if (vct.countOfCodes[i] > 0) {
				// Each issue type is added at most once per day, however many vendor codes flag
				// it.
				if (vendorCodes[i].isClassIssue() && !hasRecordedClassIssue) {
					dpqa.addIssue(QCIssue.vehclass.toString());
					hasRecordedClassIssue = true;
				}
						
				if (vendorCodes[i].isWeightIssue() && !hasRecordedWeightIssue) {
					dpqa.addIssue(QCIssue.vehweight.toString());
					hasRecordedWeightIssue = true;
				}
			}
		}
		return dpqa;
	}

	/**
	 * Create a list of DailyPerformanceQualityAnalysis objects for the summary for
	 * 24hr periods in the input report.
	 * @param dailyRes the daily 24hr-clock tallies
	 * @return
	 */
	public DailyPerformanceQualityAnalysis[] analyze(DailyPerformanceReportResult dailyRes) {
		// The result array is aligned with the report: entry i analyses dailyRes.getDay(i).
		DailyPerformanceQualityAnalysis[] result = new DailyPerformanceQualityAnalysis[dailyRes.size()];
		for (int i = 0; i < dailyRes.size(); i++) {
			result[i] = analyzeOneDay(dailyRes.getDay(i));
		}
		return result;
	}

	/**
	 * Get the list of fields (keys in the tally) required for
	 * automatic system tally checks
	 * @return
	 */
	public List<QADiagnosticsProperty> getFields() {
		return systemTallyCols;
	}

	/**
	 * Get the list of vendor codes for this site
	 * @return
	 */
	public VehicleStatusRecordEnum[] getVendorCodes() {
		return vendorCodes;
	}

	/* -- SUMMARY FIELDS --- */

	/**
	 * For any 24hr tally get average steer axle mass
	 * @param tally the 24hr summary record
	 * @return
	 */
	public final int getSteerMass(WimnetTally tally) {
		// avgsteermass is set on a daily tally only by DailyPerformanceReportResult.setSteers;
		// without a matching steer record this returns 0.
		return tally.getProperty("avgsteermass", 0);
	}

	/* -- SUMMARY FIELDS (from WimnetTally properties) --- */

	/**
	 * Get the time of the daily tally
	 */
	public long getTime(WimnetTally tally) {
		return tally.getTime();
	}
	
	/**
	 * Get the number of reverse vehicles for any 24hr tally
	 * @param tally the 24hr summary record
	 * @return
	 */
	public int getReverseVehicles(WimnetTally tally) {
		return tally.getProperty("rv", 0);
	}	

	/**
	 * Get the number of vehicles for any 24hr tally
	 * @param tally the 24hr summary record
	 * @return
	 */
	public long getNumVehs(WimnetTally tally) {
		return tally.getVehCount();
	}	
	
	/**
	 * Number of recorded hours in any 24hr tally
	 * @param tally the 24hr summary record
	 * @return
	 */
	public int getRecordedHours(WimnetTally tally) {
		// numtlys is the sum of the 1 set on each accepted hourly tally, so it counts hours seen,
		// not vehicles.
		double hours = tally.getProperty("numtlys", 0);
		return (int) hours;
	}
	
	/**
	 * Number of hours with no data in any 24hr tally
	 * @param tally the 24hr summary record
	 * @return
	 */
	public int getRecordedHoursWithZero(WimnetTally tally) {
		double hours = tally.getProperty(DailyPerformanceReportFilter.NUM_ZERO_TALLIES, 0);
		return (int) hours;
	}	
	
	/**
	 * Number of hours between 6am and 7pm with no data in any 24hr tally
	 * @param tally the 24hr summary record
	 * @return
	 */
	public int getRecordedHoursWithZero6And7Day(WimnetTally tally) {
		double hours = tally.getProperty(DailyPerformanceReportFilter.NUM_ZERO_TALLIES_BETWEEN_6AM_7PM, 0);
		return (int) hours;
	}
	
	/**
	 * Number of hours between 6pm and 7am with no data in any 24hr tally
	 * @param tally the 24hr summary record
	 * @return
	 */
	public int getRecordedHoursWithZero6And7Night(WimnetTally tally) {
		double hours = tally.getProperty(DailyPerformanceReportFilter.NUM_ZERO_TALLIES_BETWEEN_6PM_7AM, 0);
		return (int) hours;
	}	
	
}
