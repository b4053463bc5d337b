/*
 * Compares two sets of TMG station records, each keyed by station code, and records the
 * differences lane by lane. The left side is always read from a file; the right side comes either
 * from a second file or from a station list converted to records by a TMGSiteFormatter subclass.
 * init fills the diffs map, marking each code as missing on one side or as a field-by-field
 * comparison, then backfills traffic server station IDs. Iteration sorts the differences and
 * groups them by TMG station ID into per-station buckets, which are also sorted.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class takes tmg sites, compares them and produces a list of differences
 */

public class TMG_StationDifferenceFinder implements Iterable<TMG_StationDifferenceFinder.TMG_StationDifferenceByStation> {
	// station codes
	private final HashMap<String, TMG_StationDifference> diffs = new HashMap<>();

	/**
	 * Each station in rightStations gets its own formatter with year 0 and the given stateCode.
	 * Records from all stations go into one map, so a later record with an equal station code
	 * replaces an earlier one.
	 */
	public TMG_StationDifferenceFinder(File leftFile, StationList rightStations, int stateCode) throws Exception {
		// these are real TMG files
		HashMap<String, StationRecord> left = load(leftFile);
		// the right side is built from the given station list
		HashMap<String, StationRecord> right = new HashMap<>();

		for (TrafficMonitoringStation stn : rightStations) {
			StationToTMGSiteFormatter tmg = new StationToTMGSiteFormatter(0, stateCode);

			for (StationRecord sr : tmg.toStationRecords(stn)) {
				right.put(sr.getStationCode(), sr);
			}
		}
		init(left, right);
	}

	/**
	 * Inner subclass whose constructor applies setDefaults before any conversion; toStationRecords
	 * wraps the station in a TMGSiteNavigator, passes it to the inherited toStationRecords and
	 * copies the records it yields into a new list.
	 */
	class StationToTMGSiteFormatter extends TMGSiteFormatter {
		private StationToTMGSiteFormatter(int year, int stateCode) {
			// initialize TMG format defaults
			super.setDefaults(year, stateCode);
		}

		public List<StationRecord> toStationRecords(TrafficMonitoringStation station) {
			ArrayList<StationRecord> result = new ArrayList<>();
			TMGSiteNavigator tmg = new TMGSiteNavigator(station);
			for (StationRecord r : super.toStationRecords(tmg)) {
				result.add(r);
			}
			return result;
		}
	}

	public TMG_StationDifferenceFinder(File leftFile, File rightFile) throws Exception {
		HashMap<String, StationRecord> left = load(leftFile);
		HashMap<String, StationRecord> right = load(rightFile);
		init(left, right);
	}

	/**
	 * Matched station codes always get the fieldDiff type, even when every field compares equal,
	 * so fieldDiff alone does not mean a field differs.
	 */
	private void init(HashMap<String, StationRecord> left, HashMap<String, StationRecord> right) {
		for (StationRecord leftS : left.values()) {
			StationRecord existsRight = right.get(leftS.getStationCode());
			if (existsRight == null) {
				// lane is missing in right station
				diffs.put(leftS.getStationCode(),
						new TMG_StationDifference(leftS, TMG_StationDifferenceType.notInRight));
			} else {
				// lane is in left and right station, check for field
				// differences
				TMG_StationDifference stnData = new TMG_StationDifference(leftS, TMG_StationDifferenceType.fieldDiff);
				// Every enum field gets an entry. A nonzero compare fills leftValue and
				// rightValue; an equal one fills only combinedValue, which keeps hasDifference
				// false for that field.
				for (StationRecordFieldEnum field : StationRecordFieldEnum.values()) {
					int compareValue = field.compare(leftS, existsRight);
					TMG_FieldDifference d = new TMG_FieldDifference(field);
					if (compareValue != 0) {
						d.leftValue = field.get2001Value(leftS);
						d.rightValue = field.get2001Value(existsRight);
					} else {
						d.combinedValue = field.get2001Value(leftS);
					}
					stnData.fields.add(d);
				}

				diffs.put(leftS.getStationCode(), stnData);
			}
		}

		// Only codes absent from left are added here, so the entries made by the first loop are
		// never overwritten.
		for (StationRecord rightS : right.values()) {
			StationRecord existsLeft = left.get(rightS.getStationCode());
			if (existsLeft == null) {
				// lane is missing in left station
				diffs.put(rightS.getStationCode(),
						new TMG_StationDifference(rightS, TMG_StationDifferenceType.notInLeft));
			}
		}

		// A difference built from a record without a traffic server station ID takes the ID from
		// the left record with the same code first, then from the right one. For example, a
		// fieldDiff built from a left record with a null ID gets the right record's ID when that
		// one is set.
		for (TMG_StationDifference d : diffs.values()) {
			if (d.trafficServerStationID == null) {
				StationRecord sr = left.get(d.stationCode);
				if (sr != null && sr.trafficServerStationID != null)
					d.trafficServerStationID = sr.trafficServerStationID;
			}
			if (d.trafficServerStationID == null) {
				StationRecord sr = right.get(d.stationCode);
				if (sr != null && sr.trafficServerStationID != null)
					d.trafficServerStationID = sr.trafficServerStationID;
			}

		}
	}

	/**
	 * When a file holds two records with the same station code, the later record replaces the
	 * earlier one.
	 */
	private HashMap<String, StationRecord> load(File f) throws IOException {
		TMGSiteFormatter decoder = new TMGSiteFormatter();
		List<StationRecord> recs = decoder.readStationRecords(f);
		HashMap<String, StationRecord> result = new HashMap<>();
		for (StationRecord sr : recs) {
			result.put(sr.getStationCode(), sr);
		}
		return result;
	}

	/**
	 * Builds a new grouping on every call. Because sorting compares only TMG station IDs, lanes
	 * within one bucket keep the hash order of diffs. Each bucket takes its trafficServerStationID
	 * from the first difference that creates it.
	 */
	@Override
	public Iterator<TMG_StationDifferenceByStation> iterator() {
		ArrayList<TMG_StationDifference> sortedAll = new ArrayList<>();
		sortedAll.addAll(diffs.values());
		Collections.sort(sortedAll);

		HashMap<String, TMG_StationDifferenceByStation> byStation = new HashMap<>();
		for (TMG_StationDifference diff : sortedAll) {
			TMG_StationDifferenceByStation s = byStation.get(diff.getTMGStationID());
			if (s == null) {
				s = new TMG_StationDifferenceByStation(diff.getTMGStationID(), diff.trafficServerStationID);
				byStation.put(s.tmgStationID, s);
			}
			s.alllanes.add(diff);
		}
		ArrayList<TMG_StationDifferenceByStation> result = new ArrayList<>();
		result.addAll(byStation.values());
		Collections.sort(result);
		return result.iterator();
	}

	public class TMG_StationDifferenceByStation implements Comparable<TMG_StationDifferenceByStation> {
		public final String tmgStationID;
		public final String trafficServerStationID;

		private TMG_StationDifferenceByStation(String tmgStationID, String trafficServerStationID) {
			this.tmgStationID = tmgStationID;
			this.trafficServerStationID = trafficServerStationID;
		}

		public final List<TMG_StationDifference> alllanes = new ArrayList<>();

		/**
		 * Builds a new list on each call, so changes to the returned list do not affect alllanes.
		 */
		public final List<TMG_StationDifference> fieldDiffLanes() {
			List<TMG_StationDifference> result = new ArrayList<>();
			for (TMG_StationDifference l : alllanes) {
				if (l.diffType == TMG_StationDifferenceType.fieldDiff)
					result.add(l);
			}
			return result;
		}

		public final List<TMG_StationDifference> lanesWithNoDifferences = new ArrayList<>();

		@Override
		public int compareTo(TMG_StationDifferenceByStation o) {
			return tmgStationID.compareTo(o.tmgStationID);
		}
	}

	public class TMG_FieldDifference {
		public StationRecordFieldEnum field;
		public Object leftValue;
		public Object rightValue;
		public Object combinedValue;

		private TMG_FieldDifference(StationRecordFieldEnum f) {
			this.field = f;
		}

		public boolean hasDifference() {
			return leftValue != null || rightValue != null;
		}
	}

	public class TMG_StationDifference implements Comparable<TMG_StationDifference> {
		private final String tmgStationID;
		public final String stationCode;
		public String trafficServerStationID;
		public final int trafficServerLocID;
		public final TMG_StationDifferenceType diffType;
		public final int dir;
		public final int lane;

		public final StationRecord tmgStation;

		/**
		 * Groups key on toStationID(true), while the right side's station map is keyed on
		 * getStationCode.
		 */
		private TMG_StationDifference(StationRecord tmgStation, TMG_StationDifferenceType dt) {
			this.trafficServerStationID = tmgStation.trafficServerStationID;
			this.trafficServerLocID = tmgStation.trafficServerLocID;
			this.tmgStationID = tmgStation.toStationID(true);
			this.stationCode = tmgStation.getStationCode();
			this.dir = tmgStation.getDirection_of_Travel_Code();
			this.lane = tmgStation.getLane_of_Travel();
			this.diffType = dt;
			this.tmgStation = tmgStation;
		}

		public String getTMGStationID() {
			return tmgStationID;
		}

		public final List<TMG_FieldDifference> fields = new ArrayList<>();

		@Override
		public int compareTo(TMG_StationDifference o) {
			return tmgStationID.compareTo(o.tmgStationID);
		}
	}

	/**
	 * notInRight marks a code found only on the left side, notInLeft a code found only on the
	 * right, and fieldDiff a code found on both.
	 */
	public enum TMG_StationDifferenceType {
		notInRight, notInLeft, fieldDiff
	}
}
