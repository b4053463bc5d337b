/*
 * Accumulates traffic inputs for a load-spectra file. Each vehicle is axle-grouped if needed and
 * added to a TrafficFactorsFile, and each tally adds class counts and marks its day-of-year and
 * hour in COUNT_HOURS. doClose turns the marked slots into the recorded-hour count. doAdd merges
 * another result's axle groups, distributions, marked slots and hour count into this one, and
 * readStream and writeStream move the whole file through TrafficDefaultFileIO.
 */
package com.wellalin.traffic.report.util;

import com.caldelin.wim.fhwa.FHWAClassifier;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.CannotMergeResultException;
import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.selvovan.dg2002.TrafficDefaultFileIO;
import org.selvovan.trafload.AxleGroupBlockData;
import org.selvovan.trafload.TrafficFactorsFile;

/**
 *   Gathers information about WIMNET classes by using the standard FHWA classifier
 *   so that it can be used to understand axle and gross mass distributions.
 */
public class FHWA2002dgLoadSpectraResult extends ReportResult {

	public static int INCREMENTS = 39;

	private int errors = 0;

	private final TrafficFactorsFile file
	= new TrafficFactorsFile();

	public final COUNT_HOURS countHours
	= new COUNT_HOURS();

	private final FHWAClassifier classifier
	= new FHWAClassifier();

	public boolean hasData() {
		return numberOfTrucks() > 0;
	}

	/**
	 * The total of the hourly truck distribution, truncated to int; hasData is true only when it
	 * is above zero.
	 */
	public int numberOfTrucks() {
		return (int) file.getHourlyTruckDistribution().getTotal();
	}

	public int numberOfHours() {
		return file.getGeneralTrafficInputs().NUMBER_OF_RECORDED_HOURS;
	}

	public int getBound(int groupType, int inc) {
		return getGroup(groupType).getMassBound(inc);
	}

	public double getSingle(int inc) {
		return getGroup(0).get(inc);
	}

	public double getTandem(int inc) {
		return getGroup(1).get(inc);
	}

	public double getTridem(int inc) {
		return getGroup(2).get(inc);
	}

	public double getQuad(int inc) {
		return getGroup(3).get(inc);
	}

	public AxleGroupBlockData getGroup(int groupid) {
		return file.getAxleLoadDistributionFactors().getGroup(groupid);
	}

	public TrafficFactorsFile getFile() {
		return file;
	}

	/**
	 * Sums the month's count over the four axle groups, 0 to 3, the same groups read by getSingle
	 * through getQuad.
	 */
	public int countInMonth(int month) {
		int result = 0;
		for (int groupid = 0; groupid < 4; groupid++) {
			result += getGroup(groupid).countInMonth(month);
		}
		return result;
	}

	protected ReportResult doAdd(ReportResult result) throws CannotMergeResultException {
		if (!(result instanceof FHWA2002dgLoadSpectraResult)) {
			ThrowWimnetException.reportResultCannotMerge(result, 100);
		}
		FHWA2002dgLoadSpectraResult r = (FHWA2002dgLoadSpectraResult) result;
		return doAdd(r);
	}

	public FHWA2002dgLoadSpectraResult doAdd(FHWA2002dgLoadSpectraResult r) throws CannotMergeResultException {
		for (int i = 0; i < 4; i++) {
			getGroup(i).add(r.getGroup(i));
		}
		file.getHourlyTruckDistribution().doAdd(r.file.getHourlyTruckDistribution());
		file.getMonthlyAdjustmentFactors().doAdd(r.file.getMonthlyAdjustmentFactors());
		file.getVehicleClassDistribution().doAdd(r.file.getVehicleClassDistribution());
		// Slots are copied by OR, so an hour present in both results counts once; set takes a
		// one-based day, hence day + 1.
		for (int day = 0; day < r.countHours.maxDay; day++) {
			for (int hour = 0; hour < 24; hour++) {
				if (r.countHours.daysXhours[day][hour]) {
					countHours.set(day + 1, hour);
				}
			}
		}
		// Results read back from a file carry only the count, so it is added as well.
		file.getGeneralTrafficInputs().NUMBER_OF_RECORDED_HOURS += r.numberOfHours();

		errors += r.errors;

		return this;
	}

	/**
	 * Vehicles arriving without axle groups are grouped by the classifier before the file sees
	 * them.
	 */
	public boolean doFilter(Vehicle vehicle) throws Exception {
		if (vehicle.numberOfGroups() == 0) {
			classifier.reGroup(vehicle);
		}
		file.addVehicle(vehicle, false);

		return false;
	}

	public boolean doFilter(WimnetTally tally) throws Exception {
		TimeUtils.DateTimeElements dte = new TimeUtils.DateTimeElements();
		dte.setYMDH(TimeUtils.newCalendar(tally.getTime()));
		// DAY_OF_YEAR runs from 1, matching set, which stores it at index dayOfYear - 1.
		countHours.set(dte.getCalendarData(Calendar.DAY_OF_YEAR), dte.hour);
		file.addHourlyClassCounts(dte, tally.getRawClassCounts());
		return true;
	}

	public void readStream(InputStream in) throws Exception {
		TrafficDefaultFileIO tdfio = new TrafficDefaultFileIO();
		tdfio.read(in, file);
	}

	public void writeStream(OutputStream os, String EOL)  throws Exception {
		TrafficDefaultFileIO tdfio = new TrafficDefaultFileIO();
		tdfio.write(os, file);
	}

	/**
	 * Overwrites any hour count added by doAdd or read in, replacing it with the number of
	 * distinct slots marked so far.
	 */
	public void doClose() throws Exception {
		file.getGeneralTrafficInputs()
		.NUMBER_OF_RECORDED_HOURS
		= countHours.countHours();
	}

	/**
	 * Keeps one flag per day-of-year (1 to 366) and hour (0 to 23), and maxDay is the highest day
	 * marked, so counting stops there. Example: marks at day 1 hours 0 and 1 and at day 3 hour 5
	 * give maxDay 3 and countHours 3.
	 */
	private class COUNT_HOURS {
		private int maxDay;
		private final boolean[][] daysXhours = new boolean[366][24];
		protected void set(int dayOfYear, int hour) {
			// A day of 0 or above 366, or an hour outside 0 to 23, throws
			// ArrayIndexOutOfBoundsException.
			daysXhours[dayOfYear - 1][hour] = true;
			if (dayOfYear > maxDay) maxDay = dayOfYear;
		}

		public int countHours() {
			int result = 0;
			for (int dayOfYear = 0; dayOfYear < maxDay; dayOfYear++) {
				for (int hour = 0; hour < 24; hour++) {

					if (daysXhours[dayOfYear][hour]) {
						result++;
					}
				}
			}
			return result;
		}
	}

}
