/*
 * Decodes a text polling file of timestamped per-lane counts into hourly tally records. load
 * parses the lines into records, one per block closed by a dash line, and groups them by hour of
 * day. doProduce maps each lane ID to a logging position of the site and emits one record per
 * populated hour, with a vehicle count for each mapped lane. createStation builds a station from
 * the first record alone, adding one position per lane in it. The date comes from the file name
 * and the station ID from the parent folder name.
 */
package com.caldelin.wim.wellalin;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TPSRealTimeFile extends TrafficFileDecoder {
	public TPSRealTimeFile() {
		this.getInfo().setFormatAsText(true);
		this.getInfo().key = "tai_tps";
		this.getInfo().description = "Wellalin Polling System";
		this.getInfo().dataTypes.setClassVolumeStandardProperties();
		this.getInfo().setVendor(EquipmentVendor.Wellalin);
		this.getInfo().device = "Sensys and others";
		this.getInfo().setChannel(1, 32);
	}

	@Override
	public void doProduce(final String rawFile) throws Exception {
		// Lanes with no matching position on the site are left out of the map, so their counts
		// never reach the tallies.
		RTDaySummary day = load(new File(rawFile));
		HashMap<String, Integer> locIDsfromClientID = new HashMap<String, Integer>();
		for (String laneID : day.laneIDs) {
			LoggingPosition lp = this.getSite().getPositionFromClientId(laneID);
			if (lp != null)
				locIDsfromClientID.put(laneID, lp.getId());
		}
		this.goForward(toHTR(day, locIDsfromClientID), LocationBindingMethod.LocID);
	}

	private List<HourlyTallyRecord> toHTR(final RTDaySummary summary, final Map<String, Integer> locIDsfromClientID) {
		ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();
		// Hours with no record are skipped, so the list can hold fewer than 24 entries.
		for (int h = 0; h < 24; ++h) {
			if (summary.hours[h] != null) {
				final HourlyTallyRecord htr = new HourlyTallyRecord(summary.hours[h].getTime(), 1, locIDsfromClientID.size());
				// Channel numbers start at 1 and follow the HashMap's iteration order, which is
				// not tied to lane order; the loc ID set on each channel carries the real binding.
				int ch = 1;
				for (final Map.Entry<String, Integer> clientID_LocID : locIDsfromClientID.entrySet()) {
					final HourlyTallyRecord.HourlyChannelTally hct = htr.getHourlyChannelTally(ch);
					hct.setLocId(clientID_LocID.getValue().intValue());
					int laneCount = summary.hours[h].getLaneCount(clientID_LocID.getKey());
					hct.getHourlySummary().setVehCount(laneCount);
					++ch;
				}
				result.add(htr);
			}
		}

		return result;
	}

	public RTDaySummary load(final File rawFile) throws Exception {
		ArrayList<RTRec> list = new ArrayList<RTRec>();
		final BufferedReader br = new BufferedReader(new FileReader(rawFile));
		try {
			// Reads up to 99999 records, far more than createStation's limit of 1.
			this.load(br, list, 99999);
		} finally {
			br.close();
		}
		RTDaySummary result = new RTDaySummary();
		for (RTRec rec : list) {
			result.add(rec);
		}
		return result;
	}

	private void load(final BufferedReader br, final List<RTRec> result, final int maxRecs) throws Exception {
		RTRec currentRec = new RTRec();
		// A line starting with "-" closes the current record, "lane | count [speed]" adds a lane,
		// and a line containing "/" is the header "station yyyy/MM/dd HH:mm:ss"; other lines are
		// ignored. A record with no closing dash line before the end of input is not added.
		while (br.ready()) {
			final String line = br.readLine();
			final int posOfPipe = line.indexOf('|');
			if (line.startsWith("-")) {
				result.add(currentRec);
				// Returns as soon as the limit is reached and leaves the rest of the reader
				// unread.
				if (result.size() == maxRecs)
					return;
				currentRec = new RTRec();
			} else if (posOfPipe > -1) {
				final String laneID = line.substring(0, posOfPipe).trim();
				String[] values = StringTool.split(line.substring(posOfPipe + 1).trim(), ' ');
				// Example: "L1 | 12 57.5" gives lane L1 with count 12 and speed 57.5. A
				// non-numeric count throws NumberFormatException and ends the read, and a lane ID
				// repeated within one record replaces the earlier entry.
				RTLaneRec lr = currentRec.addLane(laneID, Integer.parseInt(values[0]));
				if (values.length > 1)
					lr.avgSpeedKph = Double.parseDouble(values[1]);
			} else if (line.indexOf('/') > -1) {
				String[] values = StringTool.split(line, ' ');
				currentRec.stationID = values[0];

				int[] y_m_d = StringTool.splitInt(values[1], "/");
				int[] h_m_s = StringTool.splitInt(values[2], ":");
				currentRec.date.year = y_m_d[0];
				// Calendar months are zero-based, so 2024/03/05 stores month 2.
				currentRec.date.month = y_m_d[1] - 1;
				currentRec.date.day = y_m_d[2];
				currentRec.date.hour = h_m_s[0];
				currentRec.date.minute = h_m_s[1];
				currentRec.date.second = h_m_s[2];
				currentRec.date.reCompute();
			}
		}
	}

	@Override
	public long getDate(final File dayFile) {
		// The name must start with yyyy_MM_dd, for example 2024_03_05.
		int[] y_m_d = StringTool.splitInt(dayFile.getName().substring(0, 10), "_");
		// The month is lowered by one for the zero-based calendar.
		return TimeUtils.newCalendar(y_m_d[0], y_m_d[1] - 1, y_m_d[2]).getTimeInMillis();
	}

	@Override
	public TrafficMonitoringStation createStation(final File rawFile) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(rawFile));
		try {
			ArrayList<RTRec> list = new ArrayList<RTRec>();
			this.load(br, list, 1);
			if (list.size() <= 0)
				return null;
			RTRec rec = list.get(0);

			TrafficMonitoringStation result = new TrafficMonitoringStation(0);
			result.setClientID(rec.stationID);
			int l = 0;
			for (RTLaneRec lane : rec.lanes.values()) {
				// Positions are numbered 1, 2 and so on in map iteration order; each takes the
				// lane's ID as its client ID so that doProduce can find it again through
				// getPositionFromClientId.
				result.addPosition(0, l + 1, l + 1, 1, 5).setClientID(lane.laneID);
				++l;
			}
			return result;
		} finally {
			br.close();
		}
	}

	@Override
	public String getStationId(final File sourceFile) {
		// The station ID is the name of the folder holding the file.
		return sourceFile.getParentFile().getName();
	}

	public class RTRec {
		public final TimeUtils.DateTimeElements date = new TimeUtils.DateTimeElements();
		public String stationID;
		public final HashMap<String, RTLaneRec> lanes = new HashMap<String, RTLaneRec>();

		public RTLaneRec addLane(final String laneID, final int count) {
			RTLaneRec result = new RTLaneRec();
			result.laneID = laneID;
			result.count = count;
			lanes.put(laneID, result);
			return result;
		}

		public int getCount() {
			int result = 0;
			for (RTLaneRec rec : lanes.values()) {
				result += rec.count;
			}
			return result;
		}

		@Override
		public String toString() {
			return date.toHMSExpanded() + " " + getCount();
		}
	}

	public class RTLaneRec {
		public String laneID;
		public int count;
		public double avgSpeedKph;
		public final int[] classCounts = new int[4];
	}

	public class RTHourSummary {
		public final int hour;
		public int count;
		public final ArrayList<RTRec> recs = new ArrayList<RTRec>();

		private RTHourSummary(final int hr) {
			hour = hr;
		}

		public long getTime() {
			// Uses the first record's date; RTDaySummary only creates an hour summary when it adds
			// a record to it, so recs is never empty there.
			return recs.get(0).date.getHour();
		}

		public void add(final RTRec rec) {
			// The count sums all lanes of every record in the hour.
			this.count += rec.getCount();
			this.recs.add(rec);
		}

		public int getLaneCount(final String laneID) {
			int result = 0;
			for (RTRec rec : recs) {
				RTLaneRec lane = rec.lanes.get(laneID);
				if (lane != null)
					result += lane.count;
			}
			return result;
		}

		@Override
		public String toString() {
			return hour + ": " + count + " periods=" + recs.size();
		}
	}

	public class RTDaySummary {
		public final ArrayList<String> laneIDs = new ArrayList<String>();
		public final RTHourSummary[] hours = new RTHourSummary[24];

		public void add(final RTRec rec) {
			// Records are bucketed by hour of day only, so records from different days in one file
			// share a bucket; an hour outside 0 to 23 throws ArrayIndexOutOfBoundsException.
			if (hours[rec.date.hour] == null)
				hours[rec.date.hour] = new RTHourSummary(rec.date.hour);
			hours[rec.date.hour].add(rec);
			for (String laneID : rec.lanes.keySet()) {
				// laneIDs keeps the order in which lanes are first seen, without duplicates.
				if (!laneIDs.contains(laneID))
					laneIDs.add(laneID);
			}

		}
	}

}
