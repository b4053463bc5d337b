package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.Calendar;

/**
 * class for storing a month's (or a year's) worth of data for one station, one
 * or more lanes, in a lightweight form. For each lane there is a
 * ClassVolumeSpeedLocationDataOneDay for each day of the period
 */
class MonthlyClassVolumeDirectionalData extends VehicleFilter {
	private int[] locIds = null;
	private ClassVolumeSpeedLocationDataOneDay[][] monthDataByLane;

	/**
	 * 
	 * @return true if THIS instance holds the days of one month (otherwise the
	 *         days of an entire year)
	 */
	private boolean isMonthOrWholeYear() {
		// A month array has at most 32 slots (31 days plus the unused slot 0); a year array has
		// 366 or 367, so the length alone tells the two apart.
		return (monthDataByLane[0].length <= 32);
	}

	/**
	 * create the daily containers for counts, class and speed data
	 * 
	 * @param station
	 *            : the data is for a specific station
	 * @param numberOfDays
	 *            : days in the present month, or present year
	 * @throws Exception
	 */
	public MonthlyClassVolumeDirectionalData(
			TrafficMonitoringStation station, int numberOfDays)
			throws Exception {
		// Day arrays have one extra slot so a day number indexes directly; slot 0 is never filled
		// and stays null, so callers must pass day 1 through numberOfDays.
		monthDataByLane = new ClassVolumeSpeedLocationDataOneDay[station.size()][numberOfDays + 1];
		locIds = new int[station.size()];
		for (int l = 0; l < station.size(); l++) {
			locIds[l] = station.getPosition(l).getId();

			for (int dayOfMonth = 1; dayOfMonth < numberOfDays + 1; dayOfMonth++) {
				monthDataByLane[l][dayOfMonth] = new ClassVolumeSpeedLocationDataOneDay();
				monthDataByLane[l][dayOfMonth].locId = locIds[l];
			}
		}
	}

	public ClassVolumeSpeedLocationDataOneDay getDailyData(int index,
			int dayOfMonth) {

		return monthDataByLane[index][dayOfMonth];
	}

	public int getLocId(int index) {
		return locIds[index];
	}

	/**
	 * Returns -1 for an unknown location id; doFilter ignores tallies from such lanes.
	 */
	private int getIndexForLocId(int locid) {
		for (int i = 0; i < locIds.length; i++) {
			if (locIds[i] == locid) {
				return i;
			}
		}
		return -1;
	}

	public boolean hasVolumeData(int dayOfMonth) {
		for (int i = 0; i < locIds.length; i++) {
			if (monthDataByLane[i][dayOfMonth].hasVolumeData) {
				return true;
			}
		}
		return false;
	}

	public boolean hasClassData(int dayOfMonth) {
		for (int i = 0; i < locIds.length; i++) {
			if (monthDataByLane[i][dayOfMonth].hasClassData) {
				return true;
			}
		}
		return false;
	}

	public boolean hasWIMData(int dayOfMonth) {
		for (int i = 0; i < locIds.length; i++) {
			if (monthDataByLane[i][dayOfMonth].hasWIMData == StationHadDataEnum.hasData) {
				return true;
			}
		}
		return false;
	}

	public boolean hasSpeedData(int dayOfMonth) {
		for (int i = 0; i < locIds.length; i++) {
			if (monthDataByLane[i][dayOfMonth].hasSpeedData) {
				return true;
			}
		}
		return false;
	}

	/**
	 * does any lane have truck data for this day?
	 * 
	 * @param dayOfMonth
	 * @return
	 */
	public boolean hasTruckData(int dayOfMonth) {
		for (int i = 0; i < locIds.length; i++) {
			if (monthDataByLane[i][dayOfMonth].getHasTruckData()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * apply filter to all lanes, for the indicated day of month
	 * 
	 * @param dayOfMonth
	 * @param passVolume
	 * @param passClass
	 */
	public void setFilterDay(int dayOfMonth, boolean passVolume, boolean passClass) {
		for (int i = 0; i < locIds.length; i++) {
			monthDataByLane[i][dayOfMonth].passVolume = passVolume;
			monthDataByLane[i][dayOfMonth].passClass = passClass;
		}
	}

	public int[] getDaySummary(int volClassSpeed/* VOLUME, CLASS, SPEED */) {
		int result[] = new int[2]; // # passing, # not passing

		if (locIds.length == 0) {
			return result;
		}
		// Pass and fail counts are read from lane 0 only, since setFilterDay gives every lane the
		// same flags.
		for (int dayOfMonth = 1; dayOfMonth < monthDataByLane[0].length; dayOfMonth++) {
			switch (volClassSpeed) {
			case 3:
				if (hasVolumeData(dayOfMonth)) {
					boolean ok = monthDataByLane[0][dayOfMonth].passVolume;
					result[ok ? 0 : 1]++;
				}
				break;
			case 4:
				if (hasClassData(dayOfMonth)) {
					boolean ok = monthDataByLane[0][dayOfMonth].passClass;
					result[ok ? 0 : 1]++;
				}
				break;
			case 7:
				// WIM days are checked for data but never counted, so code 7 always returns zeros.
				if (hasWIMData(dayOfMonth)) {
				}
				break;
			case 8:
				if (hasSpeedData(dayOfMonth)) {
					boolean ok = monthDataByLane[0][dayOfMonth].passSpeed;
					result[ok ? 0 : 1]++;
				}
				break;
			}
		}

		return result;
	}

	/**
	 * should the class record be saved?
	 * @param dayOfMonth
	 * @param WriteClassRecordIfTrucksEqualZero
	 * @return
	 */
	public boolean canWriteClass(int dayOfMonth, boolean WriteClassRecordIfTrucksEqualZero) {
		// A class record needs a writable volume record as well; when zero-truck days are
		// excluded, some lane must also have truck data.
		boolean result = canWriteVolume(dayOfMonth)
				&& monthDataByLane[0][dayOfMonth].passClass
				&& hasClassData(dayOfMonth);
		if (result && !WriteClassRecordIfTrucksEqualZero) {
			result = hasTruckData(dayOfMonth);
		}

		return result;
	}

	public boolean canWriteSpeed(int dayOfMonth) {
		boolean result = canWriteVolume(dayOfMonth)
				&& monthDataByLane[0][dayOfMonth].passSpeed
				&& hasSpeedData(dayOfMonth);

		return result;
	}

	/**
	 * should the volume record be saved?
	 * 
	 * @param dayOfMonth
	 * @return
	 */
	public boolean canWriteVolume(int dayOfMonth) {
		if (hasVolumeData(dayOfMonth)) {
			if (monthDataByLane[0][dayOfMonth].passVolume) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean doFilter(WimnetTally tally) throws Exception {
		if (tally.isSubPeriod()) {
			return false;
		}
		int laneIndex = getIndexForLocId(tally.getLocId());
		if (laneIndex == -1) {
			return false;
		}

		int dayIndex = 0;
		// Month data is indexed by day of month, year data by day of year; both start at 1,
		// matching the unused slot 0.
		if (isMonthOrWholeYear()) {
			dayIndex = tally.getDate();
		} else {
			Calendar cal = TimeUtils.newCalendar(tally.getTime());
			dayIndex = cal.get(Calendar.DAY_OF_YEAR);
		}
		// A day outside the period built in the constructor throws ArrayIndexOutOfBoundsException
		// here, before anything is counted.
		ClassVolumeSpeedLocationDataOneDay oneDayInLane = monthDataByLane[laneIndex][dayIndex];

		/* vehicle count and classification */
		int hourOfDay = tally.getHour();
		oneDayInLane.addVolumeCount(hourOfDay, tally.getVehCount());
		try {
			int numClassTallies = tally.getNumberOfClassTallies();
			// Class counts are added only when more than one class tally exists; class numbers
			// start at 1, so tally index 0 goes to class 1.
			if (numClassTallies > 1) {
				for (int vehclass = 0; vehclass < numClassTallies; vehclass++) {
					oneDayInLane.addClassCount(hourOfDay, vehclass + 1,
							tally.getVehClassCount(vehclass + 1));
				}
			}
		} catch (Exception ex) {
		}

		/*** speed count (start counting speed at 20 mph) */
		try {
			HourlyTallyRecord.HourlySpeedTallyRecord speeds = tally.getSpeeds();
			// Bin 1 holds the count for coded speed 0; -1 means no evidence, and such bins are
			// left untouched.
			int count = speeds.getCount(0); // coded speed = 0 (slower than
											// anything)
			if (count != -1) { // is there any evidence?
				oneDayInLane.addSpeedCount(hourOfDay, 1, count);
			}
			double currentSpeedKph = 0;
			// 20 to 85 mph, by 5 mph
			for (int speedBin = 2; speedBin <= 15; speedBin++) {
				// Bins 2 to 15 cover 20 to 85 mph in 5 mph steps, converted to km/h; for example
				// bin 4 is 30 mph, which is 48.28 km/h.
				currentSpeedKph = 1.609344 * (20 + (speedBin - 2) * 5);
				count = speeds.getCountForSpeed(currentSpeedKph, -1);
				if (count != -1) {
					oneDayInLane.addSpeedCount(hourOfDay, speedBin, count);
				}
			}
		} catch (Exception ex) {
		}

		// Always returns false, so the tally only feeds these daily containers.
		return false;
	}
}
