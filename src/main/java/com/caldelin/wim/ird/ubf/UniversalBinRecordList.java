/*
 * Collects decoded records in file order and, as each is added, tracks the first tally record
 * type, the earliest timestamp and whether speed-by-length or lane sensor pulse records appeared.
 * recomputeTrafficDataPeriods then walks the stored records once. Interval and time-and-date
 * records set the period length and clock, tally records are grouped into ByPeriod objects split
 * into BySetInPeriod sets, and vehicle records go to the period open when they appear. It depends
 * on the first tally record chosen by add, so records are expected to be added before it runs, and
 * each call rebuilds the period list from scratch.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.TimedObject;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class UniversalBinRecordList implements Iterable<UniversalBinRecord> {
	private final ArrayList<UniversalBinRecord> records = new ArrayList<UniversalBinRecord>();
	private final ArrayList<ByPeriod> byPeriod = new ArrayList<ByPeriod>();
	private UniversalTallyRecord firstTallyRec;
	/**
	 * Zero stands for no timed record seen yet; after that add keeps the smallest time seen.
	 */
	private long firstTime = 0;

	public EnumRecordType getFirstTallyRecordType() {
		return (firstTallyRec != null) ? firstTallyRec.recType : null;
	}

	public long getFirstRecordTime() {
		return firstTime;
	}

	private boolean hasSpeedByLength = false;

	public boolean hasSpeedByLength() {
		return hasSpeedByLength;
	}

	private boolean hasLaneSensorPulses = false;

	public boolean hasLaneSensorPulses() {
		return hasLaneSensorPulses;
	}

	/**
	 * Builds a fresh list in insertion order on each call, empty when no pulses were added.
	 */
	public List<LaneSensorPulse> getLaneSensorPulse() {
		ArrayList<LaneSensorPulse> result = new ArrayList<LaneSensorPulse>();
		for (UniversalBinRecord rec : records)
			if (rec instanceof LaneSensorPulse)
				result.add((LaneSensorPulse) rec);
		return result;
	}

	public int numberOfRecords() {
		return records.size();
	}

	public boolean add(UniversalBinRecord rec) {
		if (rec instanceof UniversalTallyRecord) {
			// LaneErrorSnMis records are never chosen as the first tally record, so they cannot
			// decide where periods begin.
			if ((firstTallyRec == null) && !(rec instanceof LaneErrorSnMis)) {
				firstTallyRec = (UniversalTallyRecord) rec;
			}
			if (rec instanceof BinnedSpeedLengthClassData) {
				hasSpeedByLength = true;
			}
		}
		if (rec instanceof TimedObject) {
			TimedObject thisTime = (TimedObject) rec;
			if (firstTime == 0) {
				firstTime = thisTime.getTime();
			} else {
				if (thisTime.getTime() < firstTime) {
					firstTime = thisTime.getTime();
				}
			}
		}
		if( rec instanceof LaneSensorPulse) {
			hasLaneSensorPulses = true;
		}
		return records.add(rec);
	}

	@Override
	public Iterator<UniversalBinRecord> iterator() {
		return records.iterator();
	}

	/**
	 * fromDate is the clock until a NewTimeAndDate record resets it; each new period is stamped
	 * with the clock, which then advances one interval, so an interval of 15 and fromDate T give
	 * periods at T, T+900000 and T+1800000 ms.
	 */
	public void recomputeTrafficDataPeriods(long fromDate) {
		byPeriod.clear();
		long time = fromDate;
		int numberOfFirstTallyRecTypeInCurrentPeriod = 0;
		ByPeriod currentPeriod = null;
		int recordIntervalMins = 0;
		int multiple_byclass_bin_count = 0;

		for (UniversalBinRecord ubr : records) {
			if (ubr instanceof NewRecordInterval) {
				recordIntervalMins = ((NewRecordInterval) ubr).getInterval();
			}
			if (ubr instanceof NewTimeAndDate) {
				time = TimeUtils.newCalendar(((NewTimeAndDate) ubr).getTime())
						.getTimeInMillis();
			}

			// Without a first tally record no tally record is placed in any period.
			if ((ubr instanceof UniversalTallyRecord) && (firstTallyRec != null)) {
				UniversalTallyRecord utr = (UniversalTallyRecord) ubr;

				boolean isNewPeriod = false;
				// Each record of the same type as the first tally record opens a new period; other
				// tally types join the period already open.
				if (ubr.getRecordType() == firstTallyRec.recType) {
					if (numberOfFirstTallyRecTypeInCurrentPeriod == 0) {
						isNewPeriod = true;
					} else {
						numberOfFirstTallyRecTypeInCurrentPeriod++;
					}
				}

				if (isNewPeriod) {
					currentPeriod = new ByPeriod(byPeriod.size(),
							recordIntervalMins);
					currentPeriod.intervalTime = time;
					byPeriod.add(currentPeriod);
					// Reset so the first multiple-per-period record of each period gets index 0,
					// which ByPeriod.add uses to start a new set.
					multiple_byclass_bin_count = 0;
					numberOfFirstTallyRecTypeInCurrentPeriod = 0;
					time += recordIntervalMins * 60 * 1000;
				}
				if (utr.hasMultiplePerPeriod()) {
					utr.setIndexWithinPeriod(multiple_byclass_bin_count);
					multiple_byclass_bin_count++;
				}

				// A lane-error record ahead of every period has none to join; it adds nothing to the
				// tallies.
				if (currentPeriod != null) {
					currentPeriod.add(utr);
				}
			} else {
				// A non-tally record seen before any period opens one at the current clock without
				// advancing it, so vehicle records always have a period to join.
				if (currentPeriod == null) {
					currentPeriod = new ByPeriod(byPeriod.size(),
							recordIntervalMins);
					currentPeriod.intervalTime = time;
					byPeriod.add(currentPeriod);
				}
			}
			if (ubr instanceof UniversalVehicleRecord) {
				currentPeriod.vehRecords.add((UniversalVehicleRecord) ubr);
			}
		}
	}

	public List<ByPeriod> getByPeriod() {
		return byPeriod;
	}

	public static class ByPeriod implements TimedObject {
		public final int index;
		public final List<BySetInPeriod> binRecords;
		public final List<UniversalVehicleRecord> vehRecords;
		public int recordIntervalMins;
		private BySetInPeriod currentBySet;
		public long intervalTime;

		private ByPeriod(int pID, int mins) {
			index = pID;
			binRecords = new ArrayList<BySetInPeriod>();
			vehRecords = new ArrayList<UniversalVehicleRecord>();
			recordIntervalMins = mins;
		}

		@Override
		public long getTime() {
			return intervalTime;
		}

		public GregorianCalendar getCalendar() {
			return TimeUtils.newCalendar(intervalTime);
		}

		/**
		 * A record reporting index 0 starts a new set and later ones join the last set, so the
		 * first record added to a period must report index 0 or there is no set yet.
		 */
		public void add(UniversalTallyRecord utr) {
			if (utr.getIndexWithinPeriod() == 0) {
				currentBySet = new BySetInPeriod();
				binRecords.add(currentBySet);
			}
			currentBySet.set.add(utr);
		}
	}

	public static class BySetInPeriod implements Iterable<UniversalTallyRecord> {
		final List<UniversalTallyRecord> set = new ArrayList<UniversalTallyRecord>();

		@Override
		public Iterator<UniversalTallyRecord> iterator() {
			return set.iterator();
		}
	}
}
