/*
 * Holds the parsed contents of one RTMS statistics file and turns them into hourly tallies and
 * per-vehicle records. The reader fills the header, the message list, minCh/maxCh and the
 * per-channel location IDs, and only then should toTallies or toVehicles be called. Messages are
 * grouped by the hour of their time less timeOffset. Each channel from minCh to maxCh is summed
 * over that hour's messages, and channel ch reads zone ch - 1.
 */
package com.wellalin.traffic.codecs.iss;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.WimnetTally;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTMSFile {
	public RTMSStatFileHeader header = null;
	public final RTMSStatMessageList messages = new RTMSStatMessageList();
	private final long timeOffset;
	/**
	 * Both start inverted so that any channel the reader marks as used narrows them. If no channel
	 * is marked, minCh stays above maxCh and the tally loop runs zero times.
	 */
	public int minCh = Integer.MAX_VALUE;
	public int maxCh = Integer.MIN_VALUE;
	/**
	 * Indexed by channel number from 1, so slot 0 is unused. A channel with no volume or no
	 * location setting keeps 0.
	 */
	protected int[] locIDs_by_channel;

	public RTMSFile(long timeOffset) {
		this.timeOffset = timeOffset;
	}

	protected static class RTMSStatMessageList implements Iterable<RTMSStatMessage> {
        public final List<RTMSStatMessage> messages = new ArrayList<RTMSStatMessage>();

        public RTMSStatMessageList() {
        }

        public Iterator<RTMSStatMessage> iterator() {
            return messages.iterator();
        }

        public boolean add(RTMSStatMessage e) {
            return messages.add(e);
        }

        public RTMSStatMessage get(int index) {
            return messages.get(index);
        }

        /**
         * Keys are the millisecond start of each hour after timeOffset is subtracted. A message
         * whose trimmed hour is zero or less goes into a list that is never stored, so it is left
         * out of the result.
         */
        public Map<Long, RTMSStatMessageList> toHourly(long timeOffset) {
            HashMap<Long, RTMSStatMessageList> result = new HashMap<Long, RTMSStatMessageList>();
            for (RTMSStatMessage msg : messages) {
                long hour = RawFmtUtils.trimHour(msg.time - timeOffset).getTimeInMillis();
                RTMSStatMessageList list = result.get(hour);
                if (list == null) {
                    list = new RTMSStatMessageList();
                    if (hour > 0) {
                        result.put(hour, list);
                    }
                }
                list.add(msg);
            }
            return result;
        }
    }

	public long getStartDate() {
		return messages.get(0).time;
	}

	/**
	 * Average speed is the summed zone speeds divided by the hour's vehicle count. Occupancy is
	 * the total occupied milliseconds as a share of an hour, e.g. 360000 ms gives 100 * 360000 /
	 * 3600000 = 10%. Both averages stay unset when the count is 0.
	 */
	private void toHourlyTallyRecord(final RTMSStatMessageList messages, final HourlyTallyRecord result) {
		double[] sumSpeedsKph = new double[Math.max(maxCh + 1, 0)];
		double[] sumOccupanciesMSec = new double[Math.max(maxCh + 1, 0)];

		for (int channelId = minCh;  channelId <= maxCh; channelId++) {
			result.getHourlyChannelTally(channelId).setLocId(locIDs_by_channel[channelId]);
			WimnetTally summary = result.getHourlyChannelTally(channelId).getHourlySummary();
			for (RTMSStatMessage msg : messages) {
				RTMSStatMessage.RTMSStatMessageZone zone = msg.ZONES[channelId - 1];
				summary.addVehCount(zone.Volume);
				summary.addVehClassCounts(zone.CLASS.classVolumes(), 1);
				sumSpeedsKph[channelId] += zone.SumOfSpeeds();
				// Each message of the hour is taken to cover an equal share of it.
				sumOccupanciesMSec[channelId] += zone.getOccupancySeconds(TimeUtils.MSEC_IN_HOUR / messages.messages.size()) * 1000;
			}
			int vehicles = summary.getVehCount();
			if (vehicles > 0) {
				summary.setAvgSpeed(sumSpeedsKph[channelId] / vehicles);
				summary.setAvgOccupancyPct(100 * sumOccupanciesMSec[channelId] / TimeUtils.MSEC_IN_HOUR);
			}
		}
	}

	public List<HourlyTallyRecord> toTallies() {
		ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();

		Map<Long, RTMSStatMessageList> messagesByHour = messages.toHourly(timeOffset);

		for (Map.Entry<Long, RTMSStatMessageList> msg : messagesByHour.entrySet()) {
			HourlyTallyRecord current = new HourlyTallyRecord(msg.getKey(), minCh, maxCh);
			toHourlyTallyRecord(msg.getValue(), current);
			result.add(current);
		}
		// The map's iteration order is unspecified, so the records are put into their natural
		// order before they are returned.
		Collections.sort(result);
		return result;
	}

	public int numberOfPv() {
		int result = 0;
		for (RTMSStatMessage msg : messages) {
			result += msg.numberOfPv();
		}
		return result;
	}

	public VehicleList toVehicles() {
		VehicleList result = new VehicleList();
		for (RTMSStatMessage msg : messages) {
			for (int i = 0; i < msg.numberOfPv(); i++) {
				Vehicle veh = msg.getPV(i).toVehicle();
				// Shifted by the same offset used for hourly grouping, so vehicle times line up
				// with the tallies.
				veh.setTime(veh.getTime() - timeOffset);
				veh.setLocId(locIDs_by_channel[veh.getChannel()]);
				result.add(veh);
			}
		}
		return result;
	}

}
