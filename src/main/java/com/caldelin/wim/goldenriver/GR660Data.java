/*
 * Collects vehicles into hourly records, each holding one speed-by-length tally per lane.
 * addVehicle resets a timestamp's calendar with TimeUtils.resetHour and finds or creates that
 * hour's record and lane tally. It then bins the speed against the header's speed bins and the
 * length via the classifier, and counts the vehicle. Each call also widens the lane range and
 * raises the vehicle total. sortedRecords hands the hours back ordered by time.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

import solvedex.traffic.formats.TimedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GR660Data {
	public final GR_TextHeaderRec header = new GR_TextHeaderRec();
	public final VehicleLengthClassifier lengthClassifier;
	public double speedLimitKph;
	public int maxLane;
	/**
	 * minLane starts at 999 so the first vehicle's lane replaces it, while maxLane starts at 0.
	 */
	public int minLane = 999;

	public GR660Data(double[] speedBinsKph,VehicleLengthClassifier lengthClassifier) {
		header.setSpeedbins(speedBinsKph);
		header.setLengthbinsM(lengthClassifier.getCutoffLengths());
		this.lengthClassifier = lengthClassifier;
	}

	/**
	 * Map of timeStamps to GR660TimeRec;
	 */
	public HashMap<Long,GR660TimeRec> records = new HashMap<Long,GR660TimeRec>();

	/**
	 * Add a single vehicle into the possibly new hour.
	 * @param time
	 * @param laneID
	 * @param classID
	 * @param lengthM
	 * @param speedKPH
	 */
	public void addVehicle(long time,int laneID,int classID,double lengthM,double speedKPH) {
		GregorianCalendar nearestHour = TimeUtils.newCalendar(time);
		TimeUtils.resetHour(nearestHour);
		if (laneID < minLane) {
			minLane = laneID;
		}
		if (laneID > maxLane) {
			maxLane = laneID;
		}
		// The reset calendar's millis serve as the key for both the hourly record and its lane
		// tally.
		GR660TimeRec rec = records.get(nearestHour.getTimeInMillis());
		if (rec == null) {
			rec = new GR660TimeRec(nearestHour.getTimeInMillis());
			records.put(nearestHour.getTimeInMillis(), rec);
		}
		// Every call is counted, whatever bins the vehicle later falls into.
		numberOfVehs++;
		GRSpeedByLengthTally lane = rec.laneData.get(laneID);
		if (lane == null) {
			lane = new GRSpeedByLengthTally(laneID, nearestHour.getTimeInMillis(), header.getSpeedbins().length,lengthClassifier.getNumberOfClasses());
			rec.laneData.put(laneID, lane);
		}
		int speedBin = getBin(header.getSpeedbins(),speedKPH);
		// method addCount should really take a double as the vehicle length
		// and perform the binning...  This would avoid any risk of error.
		int lengthBin = lengthClassifier.getVehicleClass(lengthM);
		lane.addCount(speedBin,lengthBin);
	}

	/**
	 * Returns the first bin whose break exceeds the value, or the last bin for values at or above
	 * every break. With breaks {50,80,100}, 30 gives 0, 80 gives 2 and 150 also gives 2.
	 */
	private int getBin(double[] breaks,double value) {
		for (int result = 0; result < breaks.length; result++) {
			if (value < breaks[result]) {
				return result;
			}
		}
		return breaks.length-1;
	}
	
	public List<GR660TimeRec> sortedRecords() {
		ArrayList<GR660TimeRec> result = new ArrayList<GR660TimeRec>();
		result.addAll(records.values());
		// Copies the records into a list and sorts them by their getTime values using
		// TimeUtils.SortByTime.
		Collections.sort(result,new TimeUtils.SortByTime(true));
		return result;
	}
	
	private int numberOfVehs;

	public int numberOfVehicles() {
		return numberOfVehs;
	}

	/**
	 * One hour's record: time is the hour key from addVehicle, and laneData maps each lane ID to
	 * that lane's tally.
	 */
	public class GR660TimeRec implements TimedObject {
		private final long time;

		public GR660TimeRec(long t) {
			this.time = t;
		}

		@Override
		public long getTime() {
			return this.time;
		}

		public final Map<Integer,GRSpeedByLengthTally> laneData = new HashMap<Integer,GRSpeedByLengthTally>();

		@Override
		public String toString() {
			return laneData.values().toString();
		}

	}

}
