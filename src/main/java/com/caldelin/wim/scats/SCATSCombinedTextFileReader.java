/*
 * Reads comma-separated lines, each holding one period for one intersection: two leading columns,
 * a yyyyMMdd date, an HH:mm time, the period length in minutes, the intersection id and then up to
 * 32 channel volumes. load groups the parsed lines by intersection id into CombinedRecs, keeping
 * file order within each group. Day start and period length of a group are taken from its first
 * line, while channel queries look across all of its lines.
 */
package com.caldelin.wim.scats;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class SCATSCombinedTextFileReader {

	public class CombinedRecs {

		/**
		 * Never empty, since the constructor adds the first record, so the get(0) calls below are
		 * safe to make.
		 */
		public final ArrayList<Rec> recs = new ArrayList<>();

		public CombinedRecs(Rec r) {
			addRec(r);
		}
		@Override
		public String toString() {
			return "IntID " + getIntersectionID() + " " + recs.size() + " recs";
		}

		public int getIntersectionID() {
			return recs.get(0).getIntersectionID();
		}

		public void addRec(Rec r) {
			recs.add(r);
		}

		public long getDayStart() {
			return RawFmtUtils.trimDay(recs.get(0).getHourStart()).getTimeInMillis();
		}

		public int getPeriodMins() {
			return recs.get(0).periodMin;
		}
		/**
		 * A channel counts as having data when any line held a parsed number for it, zero
		 * included.
		 */
		public boolean channelHasData(int channelID) {
			for (Rec r : recs)
				if (r.hasChannelValue(channelID))
					return true;
			return false;
		}

		public int getTotalChannelVolume(int channelID) {
			int result = 0;
			for (Rec r : recs)
				if (r.hasChannelValue(channelID))
					result += r.getChannelValue(channelID);
			return result;
		}

		public Integer[] getChannelsForIntersection() {
			return getChannelsForIntersection(true);
		}


		/**
		 * Scans channels 1 to 32; with false, a channel read as 0 on every line is dropped,
		 * whereas with true it is kept.
		 */
		public Integer[] getChannelsForIntersection(boolean useChannelsWithZeroData) {

			ArrayList<Integer> channelsInUse = new ArrayList<Integer>();

			// Determine number of channels used
			for (int channelID = 1; channelID <= 32; channelID++) {

				if (channelHasData(channelID)) {													//Channel contains data

					if (useChannelsWithZeroData) 			
						channelsInUse.add(channelID);

					else {		 															//We will only use channels that return volume data

						if(getTotalChannelVolume(channelID) > 0)
							channelsInUse.add(channelID);
					}
				}
			}
			Integer[] result = new Integer[channelsInUse.size()];
			channelsInUse.toArray(result);
			return result;
		}
	}

	public class Rec {
		private Rec(int intnID ) {
			rec = new QuarterHourIntersectionRec(intnID);
		}
		public String col1, col2;
		public GregorianCalendar getGCStart() {
			// Calendar months start at 0, hence the -1; the time on the line marks the end of the
			// period, so 10:15 with a 15-minute period gives a start of 10:00.
			GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(ymd_hm[0], ymd_hm[1]-1, ymd_hm[2],ymd_hm[3]);
			gc.set(Calendar.MINUTE, ymd_hm[4]);
			gc.add(Calendar.MINUTE, -periodMin);
			return gc;
		}

		public long getHourStart() {
			return RawFmtUtils.trimHour(getGCStart().getTimeInMillis()).getTimeInMillis();
		}
		public int getMinuteStart() {
			return getGCStart().get(Calendar.MINUTE);
		}

		public int getIntersectionID() {
			return rec.intersectionid;
		}
		public final int[] ymd_hm = new int[5];
		public int periodMin;
		public final QuarterHourIntersectionRec rec;

		public int getChannelValue(int channelID) {
			return rec.getChannelValue(channelID);
		}
		public boolean hasChannelValue(int channelID){
			return rec.isOk(channelID);
		}
	}





	private Rec parse(String line) {

		String s[] = RawFmtUtils.split(line, ',');					//s[5] contains the intersectionID

		int intersectionID = Integer.parseInt(s[5].trim());
		Rec result = new Rec(intersectionID);
		result.col1 = s[0].trim();
		result.col2 = s[1].trim();
		// The date column must begin with yyyyMMdd and the time column with HH:mm, read at fixed
		// character positions.
		result.ymd_hm[0] = Integer.parseInt(s[2].substring(0,4));
		result.ymd_hm[1] = Integer.parseInt(s[2].substring(4,6));
		result.ymd_hm[2] = Integer.parseInt(s[2].substring(6,8));
		result.ymd_hm[3] = Integer.parseInt(s[3].substring(0,2));
		result.ymd_hm[4] = Integer.parseInt(s[3].substring(3,5));

		result.periodMin = Integer.parseInt(s[4].trim());

		// channel volumes follow the intersection ID column
		for (int channelId = 1; channelId <=32; channelId++) {
			try {
				// A blank or non-numeric value, or a line with fewer columns than channels, marks
				// that channel in error instead of failing the whole line.
				int i = Integer.parseInt(s[5+channelId].trim());
				result.rec.setChannelValue(channelId,i);
			} catch (Exception ex) {
				result.rec.setError(channelId);
			}
		}
		return result;
	}

	public Map<Integer,CombinedRecs> load(File f) throws Exception {

		HashMap<Integer,CombinedRecs> result = new HashMap<Integer,CombinedRecs>();

		BufferedReader reader = new BufferedReader(new FileReader(f));
		try {
			// A line with a bad date, time, period or id throws and aborts the whole load.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				Rec r = parse(line);
				CombinedRecs combinedRecs = result.get(r.getIntersectionID());
				if (combinedRecs == null) {
					combinedRecs = new CombinedRecs(r);
					result.put(r.getIntersectionID(), combinedRecs);
				} else
					combinedRecs.addRec(r);
			}
		} finally {
			reader.close();
		}

		return result;
	}
}
