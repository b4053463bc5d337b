package com.wellalin.traffic.report.util;

import com.caldelin.wim.culway.CulwayRawTallyRec;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.PeriodicMarker;
import com.wellalin.traffic.filters.VehicleFilter;

/**
 * A DailyPerformanceReportFilter takes in a sequence of WimnetTally objects
 * interpolated to the standard "on-the-hour" clock and creates the 
 * "daily tally" for each 24hr period. The daily tallies are stored in the
 * DailyPerformanceReportResult held by this filter.
 * The purpose of creating daily summaries is to present 
 * the information needed in a Daily Performance Report.
 * 
 * @see PeriodicMarker
 */
public class DailyPerformanceReportFilter extends VehicleFilter {

	private CulwayRawTallyRec currentTotal = null;
	
	/**
	 * Used to record count of hourly observations with zero vehicles
	 */
	public static final String NUM_ZERO_TALLIES = "numtlyzero";
	
	/**
	 * Used to record count of hourly observations with zero vehicles
	 * between 6am and 7pm (06:00 - 19:00)
	 */
	public static final String NUM_ZERO_TALLIES_BETWEEN_6AM_7PM = "numtlyzero66day";
	
	/**
	 * Used to record count of hourly observations with zero vehicles
	 * between 6pm and 7am (18:00 - 07:00)
	 */
	public static final String NUM_ZERO_TALLIES_BETWEEN_6PM_7AM = "numtlyzero66night";

	
	/**
	 * Tally key used to record minimum qz value for the day (using hourly data!)
	 */
	public static final String MIN_QZ = "qzmin";

	/**
	 * Tally key used to record maximum qz value for the day (using hourly data!)
	 */
	public static final String MAX_QZ = "qzmax";
	
	private PeriodicMarker marker;
	
	/**
	 * Result of filter: the daily tallies
	 */
	public DailyPerformanceReportResult result = new DailyPerformanceReportResult();

	public DailyPerformanceReportFilter(int locid) {
		result.setStreamId(locid);
		
		marker = new PeriodicMarker(
				1,
				0, 0, true, 0); //marks a 24hr clock
	}

	protected boolean doFilter(WimnetTally incoming) throws Exception {
		// Sub-period tallies are rejected so each counted record is one whole hour.
		if (incoming.isSubPeriod()) return false;

		// A new daily total starts whenever the 24hr marker crosses a boundary; later hours of the
		// same day accumulate into currentTotal.
		if (marker.assess(incoming.getTime())) {
			currentTotal = new CulwayRawTallyRec();
			currentTotal.setTime(marker.current());
			currentTotal.setProperty("numtlys", 0);
			currentTotal.setProperty(NUM_ZERO_TALLIES, 0);
			currentTotal.setProperty(NUM_ZERO_TALLIES_BETWEEN_6AM_7PM, 0);
			currentTotal.setProperty(NUM_ZERO_TALLIES_BETWEEN_6PM_7AM, 0);
			for (int i = 0; i < 4; i++) {
				// Max starts at 0 and min at 4096 so the first real qz reading replaces both.
				currentTotal.setProperty(MAX_QZ + i, 0); 
				currentTotal.setProperty(MIN_QZ + i, 4096);
			}

			result.add(currentTotal);
		}
		
		// Flags are set to 1 on the hourly tally so that currentTotal.add sums them into day
		// counts.
		incoming.setProperty("numtlys", 1);
		if (incoming.getVehCount() == 0) {
			incoming.setProperty(NUM_ZERO_TALLIES, 1);
			if (incoming.getHour() >= 6 && incoming.getHour() < 19) 
				incoming.setProperty(NUM_ZERO_TALLIES_BETWEEN_6AM_7PM, 1);
			// The night window overlaps the day window, so an empty hour 18 counts in both totals.
			if (incoming.getHour() >= 18 || incoming.getHour() < 7) 
				incoming.setProperty(NUM_ZERO_TALLIES_BETWEEN_6PM_7AM, 1);
		}
		
		addToCurrentTotal(incoming);
		return true;
	}

	private void addToCurrentTotal(WimnetTally current) {
		//track the daily min/max qz levels
		int[] result_min = new int[4];
		int[] result_max = new int[4];
		// -9999 marks a missing qz reading; for that index the min/max are left as the add
		// produced them.
		int no_value = -9999;
		for (int i = 0; i < 4; i++) {
			int qzin = current.getProperty("qz" + i, no_value);
			int qzmax = currentTotal.getProperty("qzmax" + i, 0);
			int qzmin = currentTotal.getProperty("qzmin" + i, 4096);
			if (qzin != no_value) {
				result_max[i] = (qzmax > qzin ? qzmax : qzin);
				result_min[i] = (qzmin < qzin ? qzmin : qzin);
			} else {
				result_max[i] = no_value;
				result_min[i] = no_value;
			}
		}

		// Adding sums every property, qz min/max included, so the computed min and max must be
		// written back afterwards.
		currentTotal.add(current);

		//now override, if present, with daily totals
		for (int i = 0; i < 4; i++) {
			if (result_max[i] != no_value) {
				currentTotal.setProperty("qzmax" + i, result_max[i]);
				currentTotal.setProperty("qzmin" + i, result_min[i]);
			}
		}
	}
	
}
