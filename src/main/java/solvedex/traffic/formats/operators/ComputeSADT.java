package solvedex.traffic.formats.operators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Computes the seasonal average daily traffic (SADT): the average of the monthly average daily
 * traffic (MADT) of the busy season. The MADTs are normalized to parts of their sum and the
 * season is made of the busiest months whose parts together first reach the threshold, e.g. with
 * 0.8 the busiest months that carry 80% of the traffic.
 * <p>
 * The MADTs come from monthly tallies (their AADT value, else their motorized count), or else
 * from the motorized counts of shorter tallies, as the average of the days that have all 24 hours.
 * The station's SADT is computed from the data operated on; each channel's (lane's) SADT is the
 * average of its MADTs over the station's season, from the channel data when given.
 */
public class ComputeSADT implements RawTrafficDataOperator {

	/**
	 * Makes the lane records and fills them from the labels of their channel.
	 */
	public interface SADTReportLocalization {
		public SADTLaneRecord newLaneRecord();

		/**
		 * @param labels the labels of the lane's channel; null when it has none
		 */
		public void apply(StationLabels.LabelSetForElement labels, SADTLaneRecord lr);
	}

	/**
	 * The MADT of one month, and whether it is in the season.
	 */
	public static class SADTMonth {
		/** the month, January is 0 */
		public int monthidx;
		public double madt;
		public boolean used;
	}

	/**
	 * The SADT of the station or of a lane, with the months that have data in month order.
	 */
	public static class SADTLaneRecord {
		public double sadt;
		public SADTMonth[] months = new SADTMonth[0];
	}

	public static class SADTResult {
		public final SADTLaneRecord summary = new SADTLaneRecord();
		/** the lanes by channel ID */
		public final Map<Integer, SADTLaneRecord> lanes = new TreeMap<Integer, SADTLaneRecord>();
	}

	private final double thresholdFraction;
	private final SADTReportLocalization localization;
	private final RawTrafficData channelData;
	private SADTResult result;

	/**
	 * Lane results come from the channels of the data operated on.
	 *
	 * @param thresholdFraction the part of the traffic the season carries, e.g. 0.8
	 */
	public ComputeSADT(double thresholdFraction, SADTReportLocalization localization) {
		this(thresholdFraction, localization, null);
	}

	/**
	 * @param channelData the data by channel that the lane results come from
	 */
	public ComputeSADT(double thresholdFraction, SADTReportLocalization localization, RawTrafficData channelData) {
		this.thresholdFraction = thresholdFraction;
		this.localization = localization;
		this.channelData = channelData;
	}

	@Override
	public void operate(RawTrafficData data) {
		result = new SADTResult();
		// The station's MADTs take all channels together.
		double[] madt = madt(data, null);
		result.summary.months = toMonths(madt);
		markSeason(result.summary.months);
		Set<Integer> season = new HashSet<Integer>();
		for (SADTMonth m : result.summary.months) {
			if (m.used) {
				season.add(m.monthidx);
			}
		}
		result.summary.sadt = average(result.summary.months);

		RawTrafficData lanes = channelData != null ? channelData : data;
		Set<Integer> channels = new HashSet<Integer>();
		for (VehicleTallyRec t : lanes.tallies()) {
			channels.add(t.channelID);
		}
		// The lanes map is a TreeMap, so lanes come out by channel ID whatever the set's order.
		for (int channelID : channels) {
			SADTLaneRecord lr = localization.newLaneRecord();
			lr.months = toMonths(madt(lanes, channelID));
			for (SADTMonth m : lr.months) {
				// A lane uses the station's season, not its own. A season month the lane lacks
				// simply drops out of its average.
				m.used = season.contains(m.monthidx);
			}
			lr.sadt = average(lr.months);
			localization.apply(lanes.header.S.SL.getChannelLabel(channelID), lr);
			result.lanes.put(channelID, lr);
		}
	}

	/**
	 * @return the result of the last operate, null before
	 */
	public SADTResult getResult() {
		return result;
	}

	/**
	 * @param channelID the channel, or null for all channels together
	 * @return the MADT of each month, NaN for a month without data
	 */
	private static double[] madt(RawTrafficData data, Integer channelID) {
		double[] result = new double[12];
		Arrays.fill(result, Double.NaN);
		if (data.header.T.TD == TallyDurationEnum.month) {
			// Which value is used depends on the header, not on the tally. With an aadt field, a
			// tally without an aadt value is skipped rather than falling back to motorized.
			TallyCountField aadt = data.header.T.TF.getField(TrafficMonitoringTallyFieldNamespace.aadt.getId());
			for (VehicleTallyRec t : data.tallies()) {
				if (channelID != null && t.channelID != channelID) {
					continue;
				}
				Number n = aadt != null ? aadt.get(t, null) : TrafficMonitoringTallyFieldNamespace.motorized.get(t, null);
				if (n == null || Double.isNaN(n.doubleValue())) {
					continue;
				}
				int month = RawFmtUtils.newGregorianCalendar(t.getTime()).get(Calendar.MONTH);
				// Monthly tallies of the same month, such as one per channel, are summed: 4000 and
				// 3500 give 7500.
				result[month] = (Double.isNaN(result[month]) ? 0 : result[month]) + n.doubleValue();
			}
			return result;
		}
		// daily totals, and the hours each day has
		Map<Long, double[]> days = new HashMap<Long, double[]>();
		Map<Long, Set<Integer>> hours = new HashMap<Long, Set<Integer>>();
		for (VehicleTallyRec t : data.tallies()) {
			if (channelID != null && t.channelID != channelID) {
				continue;
			}
			Number n = TrafficMonitoringTallyFieldNamespace.motorized.get(t, null);
			if (n == null) {
				continue;
			}
			long day = RawFmtUtils.trimDay(t.getTime()).getTimeInMillis();
			double[] total = days.get(day);
			if (total == null) {
				total = new double[1];
				days.put(day, total);
				hours.put(day, new HashSet<Integer>());
			}
			total[0] += n.doubleValue();
			hours.get(day).add(RawFmtUtils.getHour(t.getTime()));
		}
		double[] sum = new double[12];
		int[] count = new int[12];
		for (Map.Entry<Long, double[]> e : days.entrySet()) {
			// Only days with all 24 distinct hours count toward a month's average.
			if (hours.get(e.getKey()).size() < 24) {
				continue;
			}
			int month = RawFmtUtils.newGregorianCalendar(e.getKey()).get(Calendar.MONTH);
			sum[month] += e.getValue()[0];
			count[month]++;
		}
		for (int m = 0; m < 12; m++) {
			if (count[m] > 0) {
				result[m] = sum[m] / count[m];
			}
		}
		return result;
	}

	private static SADTMonth[] toMonths(double[] madt) {
		List<SADTMonth> result = new ArrayList<SADTMonth>();
		for (int m = 0; m < 12; m++) {
			if (!Double.isNaN(madt[m])) {
				SADTMonth month = new SADTMonth();
				month.monthidx = m;
				month.madt = madt[m];
				result.add(month);
			}
		}
		return result.toArray(new SADTMonth[result.size()]);
	}

	/**
	 * Marks the busiest months whose parts of the total first reach the threshold.
	 */
	private void markSeason(SADTMonth[] months) {
		double total = 0;
		for (SADTMonth m : months) {
			total += m.madt;
		}
		// With no positive total no month is used, and the SADT is 0.
		if (total <= 0) {
			return;
		}
		// The clone shares the month objects, so marking the sorted copy marks the months, while
		// their month order stays as it is.
		SADTMonth[] busiest = months.clone();
		Arrays.sort(busiest, (a, b) -> Double.compare(b.madt, a.madt));
		double cumulative = 0;
		for (SADTMonth m : busiest) {
			// The month that reaches the threshold is included. With parts 0.4, 0.3, 0.2, 0.1 and
			// 0.8, three months are used (0.9).
			m.used = true;
			cumulative += m.madt / total;
			if (cumulative >= thresholdFraction) {
				break;
			}
		}
	}

	/**
	 * @return the average MADT of the months used, 0 when none is
	 */
	private static double average(SADTMonth[] months) {
		double sum = 0;
		int n = 0;
		for (SADTMonth m : months) {
			if (m.used) {
				sum += m.madt;
				n++;
			}
		}
		return n > 0 ? sum / n : 0;
	}
}
