package solvedex.traffic.formats;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tally: what one channel counted in one period. Its time is the start of the hour for periods
 * within an hour, which are then told apart by their sub-period from 1; otherwise it is the start
 * of the period, and the sub-period is 0. The counts by vehicle class, speed bin and length bin
 * follow the file's TC, TS and TL records.
 */
public class VehicleTallyRec extends RawTrafficDataTrafficElement {

	/**
	 * Counts by bin. Counts may be fractional, as averages are; the array grows when a bin past
	 * its end is set.
	 */
	public static class Counts {
		private double[] values;
		/** the number of bins */
		public int length;

		public Counts(int length) {
			// A negative length gives zero bins instead of an exception.
			this.values = new double[Math.max(0, length)];
			this.length = values.length;
		}

		private void ensure(int bin) {
			if (bin >= values.length) {
				// Grows to exactly bin + 1 bins, and the new bins are 0. A negative bin is not
				// grown and throws on access.
				values = Arrays.copyOf(values, bin + 1);
				// Keeps length equal to the array size after growth.
				length = values.length;
			}
		}

		public void set(int bin, double value) {
			ensure(bin);
			values[bin] = value;
		}

		public void add(int bin, double value) {
			ensure(bin);
			values[bin] += value;
		}

		/** @return the count, 0 for a bin past the end */
		public double getDouble(int bin) {
			// Reading never grows the array.
			return (bin < values.length) ? values[bin] : 0;
		}

		/** @return the count rounded to a whole number */
		public int getInt(int bin) {
			// Rounds halves up, e.g. 2.5 gives 3.
			return (int) Math.round(getDouble(bin));
		}

		/** @return the counts rounded to whole numbers */
		public int[] asInt() {
			int[] result = new int[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = (int) Math.round(values[i]);
			}
			return result;
		}
	}

	/** The speed of the motorized vehicles. */
	public static class SpeedValues {
		public double averageKph;
		/** the sum of the speeds of the vehicles, for working out an average */
		public double sumMotorizedKph;

		/** Adds the speeds of vehicles that all went at the speed to the sum. */
		public void add(long vehicles, double speedKph) {
			// E.g. 3 vehicles at 80 km/h add 240 to the sum.
			sumMotorizedKph += vehicles * speedKph;
		}
	}

	/**
	 * The values of the {@link TrafficMonitoringTallyFieldNamespace}: the counts, the speed and
	 * the AADT as fields, the others by field ID.
	 */
	public static class TrafficMonitoringValues {
		public long totalMotorized;
		public long totalMotorizedAxles;
		public long totalPedestrians;
		public long totalBicycles;
		public final SpeedValues speed = new SpeedValues();
		public double aadt;
		private final Map<String, Double> values = new LinkedHashMap<String, Double>();

		/** @return the value of the field, or null when absent */
		Double getValue(String fieldID) {
			return values.get(fieldID);
		}

		/** A null value removes the value. */
		void setValue(String fieldID, Double value) {
			// Null removes the entry, so an absent field and a null value are the same state.
			if (value == null) {
				values.remove(fieldID);
			} else {
				values.put(fieldID, value);
			}
		}
	}

	/** Values under names of the file's own (see {@link TallyCountDef.UserDefinedField}). */
	public static class UserDefinedValues {
		private final Map<String, Double> values = new LinkedHashMap<String, Double>();

		/** @return the value, or null when absent */
		public Double getValue(String name) {
			return values.get(name);
		}

		/** A null value removes the value. */
		public void setValue(String name, Double value) {
			// Null removes the entry, so an absent name and a null value are the same state.
			if (value == null) {
				values.remove(name);
			} else {
				values.put(name, value);
			}
		}
	}

	private final TallyRecordsDef T;
	private int subPeriod;

	/** counts by vehicle class, bin i for class i */
	public final Counts countsVehType;
	/** counts by speed bin */
	public int[] countsSpeed;
	/** counts by length bin */
	public int[] countsLength;
	public final TrafficMonitoringValues trafficmonitoring = new TrafficMonitoringValues();
	public final UserDefinedValues userdefined = new UserDefinedValues();

	/**
	 * A tally with the bins of the file's tally records and no time.
	 *
	 * @param subPeriod the sub-period in the hour from 1, or 0 for a whole period
	 */
	public VehicleTallyRec(TallyRecordsDef T, int channelID, int subPeriod) {
		this.T = T;
		this.channelID = channelID;
		this.subPeriod = subPeriod;
		// Bins are indexed by class ID from 0, so the highest bin needs maximum + 1 bins.
		this.countsVehType = new Counts(T.TC.getMaximumBin() + 1);
		// With no speed binning recorded there are no bins; addVehSpeed grows the array as needed.
		this.countsSpeed = new int[T.TS.isRecording() ? T.TS.numberOfBins : 0];
		this.countsLength = new int[T.TL.getNumberOfBins()];
	}

	/** @return true when the file of this tally records the field */
	boolean records(TallyCountField field) {
		return T.TF.contains(field);
	}

	public void setTime(long value) {
		time = value;
	}

	/**
	 * Sets the time to the start of the hour.
	 *
	 * @param monthJanEq0 the month, January is 0
	 */
	public void setTime(int year, int monthJanEq0, int day, int hour) {
		// The month counts from 0, so 11 is December.
		time = RawFmtUtils.newGregorianCalendar(year, monthJanEq0, day, hour).getTimeInMillis();
	}

	/** @return the sub-period in the hour from 1; 0 for a whole period */
	public int getHourlySubPeriod() {
		return subPeriod;
	}

	/** @return true when the tally covers its whole period rather than part of an hour */
	public boolean isFullHour() {
		return subPeriod == 0;
	}

	/** @return the end of the period this tally counts */
	public long getTimeActualEnd() {
		if (subPeriod > 0) {
			// Sub-periods count from 1, so sub-period n ends n periods after the hour; e.g. with
			// periods of 900000 ms, sub-period 2 ends 1800000 ms after the hour.
			return time + subPeriod * T.TD.getMSecs();
		}
		// A whole period takes its end from the duration itself, as whole periods need not have a
		// fixed length.
		return T.TD.getEnd(time);
	}

	/** Adds vehicles to a class. */
	public void addVehType(int classID, int count) {
		countsVehType.add(classID, count);
	}

	/** Adds vehicles to a speed bin, growing the bins as needed. */
	public void addVehSpeed(int bin, int count) {
		if (bin >= countsSpeed.length) {
			// Grows to exactly bin + 1 bins; the new bins start at 0.
			countsSpeed = Arrays.copyOf(countsSpeed, bin + 1);
		}
		countsSpeed[bin] += count;
	}

	/** Adds vehicles to a length bin, growing the bins as needed. */
	public void addVehLength(int bin, int count) {
		if (bin >= countsLength.length) {
			countsLength = Arrays.copyOf(countsLength, bin + 1);
		}
		countsLength[bin] += count;
	}

	@Override
	public String toString() {
		return channelID + " " + RawFmtUtils.ISO8601_format(time) + (subPeriod > 0 ? "/" + subPeriod : "") + " "
				+ trafficmonitoring.totalMotorized;
	}
}
