package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.PeakHour;
import com.wellalin.traffic.common.PeakPeriod;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetProperty;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QaStandardTallyCheck extends VehicleFilter {

	private int tlyTimeSequence = 0;
	private int tlyOverSpeed = 0;
	private int tlyUnderSpeed = 0;
	private int tlyTimeOverlap = 0;
	private int minPeakHour = 0;
	private int maxPeakHour = 23;
	private boolean ignoreAvgSpeeds;
	private boolean excludeFailures = false;
	private boolean excludeTallyClockFaults;
	// private allocated
	private long lastTime = 0;
	private int lastSubPeriod = -1;
	private LongestGap longestGap = new LongestGap();
	private PeakHourByDOW peaks_by_dow = new PeakHourByDOW();
	// instance of interface for doing system level tally QA
	private QCSystemTallyChecks systemLevelQA;

	/**
	 * Public Constructor.
	 * @param excludeFailures Reported as the exclude failures setting.
	 * @param excludeTlyClockFaults true to drop tallies that are out of time
	 *        sequence.
	 */
	public QaStandardTallyCheck(boolean excludeFailures, boolean excludeTlyClockFaults) {
		super();
		this.excludeFailures = excludeFailures;
		this.excludeTallyClockFaults = excludeTlyClockFaults;
	}

	/**
	 * Set properties of different checks that should be carried out.
	 * @param checkMasses - true if you want mass bounds checks carried out. If
	 *        false - information is human only.
	 * @param checkSpeeds - true if you want speed bounds checks carried out. If
	 *        false - information is human only.
	 * @param systemQA - Handle to interface to allow more complex system level
	 *        QA checks to be done by user.
	 */
	public void setCheckTypes(boolean checkMasses, boolean checkSpeeds, QCSystemTallyChecks systemQA) {
		this.ignoreAvgSpeeds = !checkSpeeds;
		this.systemLevelQA = systemQA;
	}

	@Override
	public void doInit() throws Exception {
		lastTime = 0;
		lastSubPeriod = -1;
		
		LoggingPosition lp = null;
		// A single-position site uses its only position regardless of the configured location id.
		if (getSite().size() == 1) {
			lp = getSite().getPosition(0);
		} else {
			lp = getSite().getPositionById(getLocId());
		}

		// Without a peak period, the defaults of 0 to 23 are reported as the peak-hour range.
		final PeakPeriod pp = lp.getPeakperiod();
		if (pp != null) {
			minPeakHour = pp.startHour;
			maxPeakHour = pp.endHour;
		}
		// Recreates every PeakHour and clears gap times, so the tabulators must be initialised
		// before any tally is added.
		peaks_by_dow.doInit();
		longestGap.doInit();
		if (!ignoreAvgSpeeds) {
			lp.getSpeed();
		}
		if (systemLevelQA != null) {
			systemLevelQA.doInit(getSite());
		}
	}

	@Override
	public boolean doFilter(final WimnetTally tally) throws Exception {
		boolean isClockFault = false;
		// A tally counts as a clock fault only when its time does not advance and its subperiod
		// equals the previous one; a repeated time with a different subperiod is accepted.
		if (tally.getTime() <= lastTime) {
			if (tally.getSubperiod() == lastSubPeriod) {
			tlyTimeSequence++;
				isClockFault = true;
			}
		}
		// Updated for every tally, including clock faults, so each tally is compared only with the
		// one just before it.
		lastTime = tally.getTime();
		lastSubPeriod = tally.getSubperiod();
		if (!ignoreAvgSpeeds) {
		}
		// Both tabulators see clock-fault tallies even when they are later dropped from the
		// output.
		peaks_by_dow.addTally(tally);
		longestGap.addTally(tally);
		// Dropped tallies never reach the system-level checks.
		if (isClockFault && excludeTallyClockFaults)
			return false;
		if (systemLevelQA != null) {
			systemLevelQA.systemTallyChecksForFile(tally);
		}
		return true;
	}

	/**
	 * Completes file filtration (no finish to file)
	 */
	@Override
	public void doClose() throws Exception {
		// write the summary properties
		forwardProperty("qa.obs.underspeedthreshtly", tlyUnderSpeed);
		forwardProperty("qa.obs.overspeedthreshtly", tlyOverSpeed);
		forwardProperty("qa.obs.timeseqtly", tlyTimeSequence);
		forwardProperty("qa.obs.overlap", tlyTimeOverlap);
		// The gap is in the same units as tally times, and is 0 when there were no tallies or only
		// one distinct time.
		forwardProperty("qa.obs.tlylongestgap", Long.toString(longestGap.computeLongest()));
		int[] hours = peaks_by_dow.toHours();
		int[] phvolumes = peaks_by_dow.toValues();
		// Day of week runs 1 to 7, stored at index dow - 1 in both arrays.
		for (int dow = 1; dow < 8; dow++) {
			forwardProperty(QaDiagnoser.PEAK_HOURS_TLY(dow), (hours[dow - 1]));
			forwardProperty(QaDiagnoser.PEAK_HOURS_VOL_TLY(dow), (phvolumes[dow - 1]));
		}
		forwardProperty("qa.obs.phmin", minPeakHour);
		forwardProperty("qa.obs.phmax", maxPeakHour);
		forwardProperty("qa.obs.tlyexcludefailures", excludeFailures);
		forwardProperty("qa.obs.tlyignorespeed", ignoreAvgSpeeds);
		forwardProperty("qa.obs.tlyexcludeduplicates", excludeTallyClockFaults);
		if (systemLevelQA != null) {
			final WimnetProperty[] others = systemLevelQA.getOtherSystemTallyProperties();
			if (others != null) {
				for (int i = 0; i < others.length; i++) {
					if (others[i] != null) {
						forward(others[i]);
					}
				}
			}
		}
	}

	@Override
	public boolean doFilter(final Throwable exception) throws Exception {
		// public default - allow all
		if (systemLevelQA != null) {
			// Without a system-level handler every exception passes.
			return systemLevelQA.doFilter(exception);
		}
		return true;
	}

	@Override
	public boolean doFilterOther(final Object exception) throws Exception {
		// public default - allow all
		if (systemLevelQA != null) {
			return systemLevelQA.doFilterOther(exception);
		}
		return true;
	}

	/**
	 * Interface to handle very site specific system level checks for a particular
	 * task. Routines for class are instantiated by other classes and each
	 * routine called to perform specific task:
	 * doInit(TrafficMonitoringStation) - for initialisation.
	 * doFilterOther(Object) - for other objects passed through the filter.
	 * doFilter(Throwable) - for validation error files.
	 * @see com.wellalin.traffic.qa.QaStandardTallyCheck
	 */
	public static interface QCSystemTallyChecks {
		public void doInit(TrafficMonitoringStation site) throws Exception;

		/**
		 * Tally file QC checks.
		 * @return Error flag array(each array value to be treated as separate
		 *         property).
		 */
		public boolean[] systemTallyChecksForFile(WimnetTally tally);

		/**
		 * Names and Descriptions of Error flag array for Tally system checks(names
		 * to match results defined in systemTallyChecksForFile).
		 * @return names and descriptions of each complex check.
		 */
		public NameDescriptionInterface[] getOtherSystemTallyChecks();

		/**
		 * Additional properties forwarded when the filter closes.
		 * @return Array of properties ready to write out by calling routine.
		 */
		public WimnetProperty[] getOtherSystemTallyProperties();

		public boolean doFilter(final Throwable exception) throws Exception;

		public boolean doFilterOther(final Object exception) throws Exception;

		public List<QADiagnosticsProperty> getTallyProps();

		/**
		 * User code providing the value of a QA property for a tally.
		 */
		public double getTallyPropValue(final WimnetTally tally, QADiagnosticsProperty atProperty);

	}

	/**
	 * Hour Tabulator for peak hours by day of week
	 * you can get the peak hours found as a summary
	 */
	public static class PeakHourByDOW {

		/**
		 * One entry per day of week; entries stay null until doInit runs, so addTally before
		 * doInit fails.
		 */
		private final PeakHour[] ph = new PeakHour[7];

		public void addTally(final WimnetTally input) {
			if (input.isSubPeriod()) return;
			// getDayOfWeek must return 1 to 7, or the array index goes out of bounds.
			ph[input.getDayOfWeek() - 1].updateFromHour(input.getHour(), input.getVehCount());
		}

		public int[] toHours() {
			int[] result = new int[7];
			for (int dow = 0; dow < 7; dow++) {
				final PeakHour.PeakHourSummary sum = ph[dow].getSummary();
				result[dow] = sum.highestHour;
			}

			return result;
		}

		public int[] toValues() {
			int[] result = new int[7];
			for (int dow = 0; dow < 7; dow++) {
				final PeakHour.PeakHourSummary sum = ph[dow].getSummary();
				// Rounds half to even, so a peak of 2.5 vehicles reports 2.
				result[dow] = (int) Math.rint(sum.highestValue);
			}

			return result;
		}

		public void doInit() {
			for (int dow = 0; dow < ph.length; dow++) {
				ph[dow] = new PeakHour();
			}
		}

	}

	/**
	 * Longest Gap tabulator - finds longest gap between distinct tallies
	 */
	public static class LongestGap {

		private final ArrayList<Long> tallyTimes = new ArrayList<Long>();

		public void addTally(final WimnetTally input) {
			// subperiod tallies should be ignore in longest gap analysis
			if (input.isSubPeriod()) return;
			// tally times that are exactly the same are ignored
			if (!tallyTimes.contains(input.getTime())) {
				tallyTimes.add(input.getTime());
			}
		}

		public void doInit() {
			tallyTimes.clear();
		}

		public long computeLongest() {
			if (tallyTimes.size() == 0) return 0;

			long result = 0;
			// Sorting means tallies may arrive in any order; times 0, 30, 90 give a longest gap of
			// 60.
			Collections.sort(tallyTimes);
			for (int i = 1; i < tallyTimes.size(); i++) {
				long compare = tallyTimes.get(i) - tallyTimes.get(i - 1);
				if (compare > result) {
					result = compare;
				}
			}
			return result;
		}

	}
}
