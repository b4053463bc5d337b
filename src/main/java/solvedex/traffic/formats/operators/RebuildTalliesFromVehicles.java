package solvedex.traffic.formats.operators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Replaces the tallies of traffic data by tallies counted from its vehicles: one tally for every
 * channel and period of the recording period, periods without vehicles counting 0. A tally counts
 * the motorized vehicles, their axles when the vehicles record axles, their average speed when
 * they record speed, and the vehicles by class, speed bin and length bin where the header's TC,
 * TS and TL records bin them.
 */
abstract class RebuildTalliesFromVehicles {

	/**
	 * @param periodFromHeader true to count over the header's recording period (SR) when it is
	 * set, false to count from the period of the first vehicle to that of the last
	 */
	static void rebuild(RawTrafficData data, TallyDurationEnum td, boolean periodFromHeader) {
		RawTrafficDataHeader h = data.header;
		// TD is set first because the tallies created below and every key use the new duration.
		h.T.TD = td;
		boolean hasAxles = h.VA.isRecording() || h.VV.contains(VehicleFieldsEnum.naxles);
		boolean hasSpeed = h.VV.contains(VehicleFieldsEnum.speed);
		h.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		if (hasAxles) {
			h.T.TF.addField(TrafficMonitoringTallyFieldNamespace.axles);
		}
		if (hasSpeed) {
			h.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		}
		// Only when the header has no class system: the highest class found among the vehicles is
		// recorded, 0 when there are no vehicles.
		if (!h.T.TC.isRecording() && h.VV.contains(VehicleFieldsEnum.vclass)) {
			int highest = 0;
			for (VehicleRec v : data.observations()) {
				highest = Math.max(highest, v.getTCValue());
			}
			h.T.TC.HighestClassID = highest;
		}

		// the channels and the periods to count
		TreeSet<Integer> channels = new TreeSet<Integer>();
		// The header's channels are added too, so a channel without vehicles still gets tallies
		// that count 0.
		for (ChannelData cd : h.getAllChannels()) {
			channels.add(cd.getChannelID());
		}
		// With no vehicles, first stays above last, and no tallies are made unless the header's
		// period replaces them.
		long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
		for (VehicleRec v : data.observations()) {
			channels.add(v.channelID);
			first = Math.min(first, v.getTime());
			last = Math.max(last, v.getTime());
		}
		if (periodFromHeader && h.S.SR.isCompletelySet()) {
			first = h.S.SR.getStartTime();
			// the end is the end of the last period, so the period starting there is not counted
			last = h.S.SR.getEndTime() - 1;
		}

		// The old tallies are dropped even when nothing is counted below.
		data.tallies().clear();
		if (first > last) {
			return;
		}
		Map<String, VehicleTallyRec> byKey = new HashMap<String, VehicleTallyRec>();
		long time = TallyBins.tallyTime(td, first);
		int sub = TallyBins.subPeriod(td, first);
		long lastTime = TallyBins.tallyTime(td, last);
		int lastSub = TallyBins.subPeriod(td, last);
		// sub runs 1 to periodsPerHour within an hour for sub-hour durations, else stays 0; for 15
		// minutes, 1 to 4, then sub 1 of the next hour.
		while (time < lastTime || (time == lastTime && sub <= lastSub)) {
			for (int channelID : channels) {
				VehicleTallyRec t = h.T.create(channelID, sub, time);
				byKey.put(TallyBins.key(t), t);
				data.addTally(t);
			}
			if (td.isSubHour() && sub < td.periodsPerHour()) {
				sub++;
			} else {
				// For sub-hour durations time holds the start of the hour, so it steps by an hour.
				time = next(td, time);
				sub = td.isSubHour() ? 1 : 0;
			}
		}

		Map<VehicleTallyRec, double[]> speeds = new HashMap<VehicleTallyRec, double[]>();
		for (VehicleRec v : data.observations()) {
			// A vehicle outside the counted period finds no tally and is skipped.
			VehicleTallyRec t = byKey.get(TallyBins.key(td, v));
			if (t == null) {
				continue;
			}
			t.trafficmonitoring.totalMotorized++;
			if (hasAxles) {
				t.trafficmonitoring.totalMotorizedAxles += v.naxles();
			}
			if (h.T.TC.isRecording()) {
				t.addVehType(v.getTCValue(), 1);
			}
			if (v.speedKph > 0) {
				if (h.T.TS.isRecording()) {
					t.addVehSpeed(TallyBins.speedBin(h.T.TS, v.speedKph), 1);
				}
				double[] sum = speeds.get(t);
				if (sum == null) {
					sum = new double[2];
					speeds.put(t, sum);
				}
				sum[0] += v.speedKph;
				sum[1]++;
			}
			if (h.T.TL.isRecording()) {
				t.addVehLength(TallyBins.lengthBin(h.T.TL, v.lengthMeters), 1);
			}
		}
		// Only tallies with at least one speed are in the map, so the count is never 0.
		if (hasSpeed) {
			for (Map.Entry<VehicleTallyRec, double[]> e : speeds.entrySet()) {
				e.getKey().trafficmonitoring.speed.averageKph = e.getValue()[0] / e.getValue()[1];
				e.getKey().trafficmonitoring.speed.sumMotorizedKph = e.getValue()[0];
			}
		}
	}

	private static long next(TallyDurationEnum td, long time) {
		switch (td) {
		case month:
		case year:
			// Months and years vary in length, so they are stepped with the calendar.
			java.util.GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(time);
			gc.add(td == TallyDurationEnum.month ? java.util.Calendar.MONTH : java.util.Calendar.YEAR, 1);
			return gc.getTimeInMillis();
		default:
			return time + (td.isSubHour() ? RawFmtUtils.MSEC_IN_HOUR : td.getMSecs());
		}
	}

	/**
	 * @return the tallies of the data by their key
	 */
	static Map<String, VehicleTallyRec> index(RawTrafficData data) {
		Map<String, VehicleTallyRec> result = new HashMap<String, VehicleTallyRec>();
		for (VehicleTallyRec t : data.tallies()) {
			// Tallies with the same key: the last one wins.
			result.put(TallyBins.key(t), t);
		}
		return result;
	}

	/**
	 * @return the tallies of the data in which each vehicle counts, null for a vehicle outside
	 * them all
	 */
	static List<VehicleTallyRec> tallyOfEachVehicle(RawTrafficData data) {
		Map<String, VehicleTallyRec> tallies = index(data);
		List<VehicleTallyRec> result = new ArrayList<VehicleTallyRec>();
		for (VehicleRec v : data.observations()) {
			// Keys use the header's TD, so a vehicle finds its tally only when the tallies have
			// that duration.
			result.add(tallies.get(TallyBins.key(data.header.T.TD, v)));
		}
		return result;
	}
}
