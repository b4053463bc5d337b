package solvedex.traffic.formats.operators.usa;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * What the TMG exports share: the options of an export and the hourly counts of each channel that
 * the tallies give.
 */
abstract class TMGExportOptions {
	/** the station ID written in the records and the file name; the header's when null */
	public String stationID;
	/** the FIPS state code; the header's "statecode" label when 0 */
	public int stateCode;
	/** name the file by the day (ddMMyyyy) rather than the month (MMyyyy) of the data */
	public boolean includeDayInFileName;
	private File outputDir = new File(".");

	public void setOutputDir(File dir) {
		outputDir = dir;
	}

	/** the other system name of the state code label */
	private static final String STATECODE = "statecode";

	int getStateCode(RawTrafficData data) {
		// 0 means unset, so a configured state code of 0 always falls back to the label.
		if (stateCode != 0) {
			return stateCode;
		}
		return data.header.S.SL.getOtherSystemStationLabel(STATECODE, 0);
	}

	/**
	 * @return the station ID, padded with leading zeros to 6 characters
	 */
	String getStationID(RawTrafficData data) {
		String id = stationID != null ? stationID : data.header.S.SI.getValue();
		if (id == null) {
			id = "";
		}
		StringBuilder result = new StringBuilder(id);
		// Pads but never trims: "123" gives "000123". An ID longer than 6 characters is kept whole
		// and widens the fixed-column records.
		while (result.length() < 6) {
			result.insert(0, '0');
		}
		return result.toString();
	}

	/**
	 * @return the functional class of the road: the station's pathclass label, or 0
	 */
	static int getFunctionalClass(RawTrafficData data) {
		String value = data.header.S.SL.getStationLabel(StationLabelElementField.pathclass);
		try {
			// A missing or non-numeric label gives 0.
			return value != null ? Integer.parseInt(value.trim()) : 0;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * @return e.g. "00012315032016.VOL" for station 123 and 15 March 2016
	 */
	File getOutputFile(RawTrafficData data, String extension) {
		long start = data.header.S.SR.getStartTime();
		// A start time of 0 means unset. The name falls back to the first tally, then to the first
		// vehicle; with neither, it uses the date of time 0.
		if (start == 0 && data.numberOfTallies() > 0) {
			start = data.getFirstTally().getTime();
		}
		if (start == 0 && data.numberOfObservations() > 0) {
			start = data.getFirstAndLastObservation()[0].getTime();
		}
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(start);
		StringBuilder name = new StringBuilder(getStationID(data));
		if (includeDayInFileName) {
			pad(gc.get(Calendar.DAY_OF_MONTH), 2, name);
		}
		// Month, then four-digit year: March 2016 gives "032016".
		pad(gc.get(Calendar.MONTH) + 1, 2, name);
		pad(gc.get(Calendar.YEAR), 4, name);
		name.append('.').append(extension);
		return new File(outputDir, name.toString());
	}

	static void pad(long value, int width, StringBuilder result) {
		// Negative values are written as 0. A value wider than width is written whole, not cut.
		String v = Long.toString(Math.max(0, value));
		for (int i = v.length(); i < width; i++) {
			result.append('0');
		}
		result.append(v);
	}

	/**
	 * @return the TMG direction code of the channel, 0 when it has none
	 */
	static int direction(ChannelData cd) {
		return cd != null ? cd.to1.getDir().getCode() : 0;
	}

	/**
	 * @return the lane of the channel, 0 (lanes combined) when it has none
	 */
	static int lane(ChannelData cd) {
		// A negative lane code counts as none.
		return (cd != null && cd.to1.lane.getCode() >= 0) ? cd.to1.lane.getCode() : 0;
	}

	/**
	 * @return the gross weight: the vehicle's, or the sum of its axles' when it has none
	 */
	static double grossKg(VehicleRec v) {
		// A mass of 0 or less counts as missing.
		if (v.massKg > 0) {
			return v.massKg;
		}
		double sum = 0;
		for (AxleRec a : v.axles) {
			sum += a.amassKg;
		}
		return sum;
	}

	/**
	 * The counts of one channel in one hour (or shorter period).
	 */
	static class PeriodCounts {
		final int channelID;
		final long time;
		long motorized;
		boolean hasMotorized;
		final List<Double> classes = new ArrayList<Double>();
		final List<Integer> speeds = new ArrayList<Integer>();

		PeriodCounts(int channelID, long time) {
			this.channelID = channelID;
			this.time = time;
		}

		void add(VehicleTallyRec t) {
			// Tallies without a motorized count leave hasMotorized false, so total falls back to
			// the classes.
			Number n = TrafficMonitoringTallyFieldNamespace.motorized.get(t, null);
			if (n != null) {
				motorized += n.longValue();
				hasMotorized = true;
			}
			for (int i = 0; i < t.countsVehType.length; i++) {
				// The lists grow to the widest tally seen, and tallies of different widths add by
				// index.
				add(classes, i, t.countsVehType.getDouble(i));
			}
			for (int i = 0; i < t.countsSpeed.length; i++) {
				while (speeds.size() <= i) {
					speeds.add(0);
				}
				speeds.set(i, speeds.get(i) + t.countsSpeed[i]);
			}
		}

		private static void add(List<Double> list, int i, double value) {
			while (list.size() <= i) {
				list.add(0.0);
			}
			list.set(i, list.get(i) + value);
		}

		int classCount(int classID) {
			// Classes are indexed by class ID and rounded to whole vehicles. An ID beyond every
			// tally's width counts 0.
			return classID < classes.size() ? (int) Math.round(classes.get(classID)) : 0;
		}

		/**
		 * @return the motorized count, or the sum of the classes (or speed bins) without it
		 */
		long total() {
			if (hasMotorized) {
				return motorized;
			}
			long sum = 0;
			for (double c : classes) {
				sum += Math.round(c);
			}
			// Speed bins are used only when the classes sum to 0, so the two are never added
			// together.
			if (sum == 0) {
				for (int s : speeds) {
					sum += s;
				}
			}
			return sum;
		}
	}

	/**
	 * @param hourly true to add the periods within an hour into the hour
	 * @return the counts of the tallies by channel and period, in time order then channel order;
	 * tallies of a day or longer are left out
	 */
	static List<PeriodCounts> periods(RawTrafficData data, boolean hourly) {
		TreeMap<String, PeriodCounts> result = new TreeMap<String, PeriodCounts>();
		long periodMSecs = data.header.T.TD.getMSecs();
		// Tallies of unknown length or longer than an hour give no periods, so the count writers
		// write nothing.
		if (periodMSecs == 0 || periodMSecs > RawFmtUtils.MSEC_IN_HOUR) {
			return new ArrayList<PeriodCounts>();
		}
		for (VehicleTallyRec t : data.tallies()) {
			long time = t.getTime();
			if (!hourly && t.getHourlySubPeriod() > 0) {
				// Sub-period n (counting from 1) starts n - 1 periods after the tally's time:
				// 15-minute sub-period 3 adds 30 minutes.
				time += (t.getHourlySubPeriod() - 1) * periodMSecs;
			}
			// Zero-padded so that text order is time order, then channel order. With hourly set,
			// periods of the same hour and channel share a key and add up.
			String key = String.format("%020d/%010d", time, t.channelID);
			PeriodCounts pc = result.get(key);
			if (pc == null) {
				pc = new PeriodCounts(t.channelID, time);
				result.put(key, pc);
			}
			pc.add(t);
		}
		return new ArrayList<PeriodCounts>(result.values());
	}
}
