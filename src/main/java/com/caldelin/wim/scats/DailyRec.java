/*
 * Holds one day's period records and walks every period in order to build per-intersection series,
 * peaks, totals and error counts. Each loop catches exceptions per period, so a null slot or an
 * intersection missing from a period adds nothing: a null array entry, no filter call or no count.
 */
package com.caldelin.wim.scats;

public class DailyRec {
	protected final QuarterHourRec[] periods;

	public DailyRec(int numberOfPeriods) {
		super();
		// Slots start null and nothing here fills them.
		periods = new QuarterHourRec[numberOfPeriods];
	}

	public QuarterHourIntersectionRec[] getIntersectionData(int intersectionid) {
		QuarterHourIntersectionRec[] result = new QuarterHourIntersectionRec[periods.length];
		for (int i = 0; i < periods.length; i++) {
			try {
				result[i] = periods[i].getIntersection(intersectionid);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public PeakPeriods getPeaks(int intersectionid) {
		// The second argument is periods per hour, e.g. 96 quarter-hour periods divided by 24
		// gives 4.
		PeakPeriods result = new PeakPeriods(periods.length, periods.length/24);
		for (int i = 0; i < periods.length; i++) {
			try {
				result.doFilter(i, periods[i].getIntersection(intersectionid));
			} catch (Exception e) {
			}
		}
		return result;
	}

	public int getTotalVehicles(int intersectionid) {
		int result = 0;
		for (int i = 0; i < periods.length; i++) {
			try {
				result += periods[i].getIntersection(intersectionid).getTotal();
			} catch (Exception e) {
			}
		}
		return result;
	}

	public int getTotalVehicles() {
		int result = 0;
		for (int i = 0; i < periods.length; i++) {
			try {
				result += periods[i].getTotalVehicles();
			} catch (Exception e) {
			}
		}
		return result;
	}

	public int countRecordsWithErrors(int intersectionid) {
		int result = 0;
		for (int i = 0; i < periods.length; i++) {
			try {
				// A period lacking this intersection is skipped rather than counted as an error.
				if (!periods[i].getIntersection(intersectionid).isOk()) {
					result++;
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

}
