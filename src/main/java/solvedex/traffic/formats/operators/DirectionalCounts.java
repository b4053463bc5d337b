package solvedex.traffic.formats.operators;

import java.util.Collection;
import java.util.TreeMap;

/**
 * Hourly counts of the two directions of a road, keyed by the start time of each hour.
 */
public class DirectionalCounts {

	/**
	 * The counts of one hour: index 0 the north or east bound, 1 the south or west bound.
	 */
	public static class BiDirectionalHourlyCount {
		public final long time;
		/**
		 * Index 0 takes counts added with NE_or_SW true.
		 */
		public final double[] counts = new double[2];

		private BiDirectionalHourlyCount(long time) {
			this.time = time;
		}

		/**
		 * Adds to the count of one direction.
		 */
		public void addHourly(boolean NE_or_SW, double count) {
			counts[NE_or_SW ? 0 : 1] += count;
		}

		public double total() {
			return counts[0] + counts[1];
		}
	}

	/**
	 * Sorted by time, so hours() runs in ascending time order.
	 */
	private final TreeMap<Long, BiDirectionalHourlyCount> hours = new TreeMap<Long, BiDirectionalHourlyCount>();

	/**
	 * @return the count of the hour starting at time, added empty when it is not there yet
	 */
	public BiDirectionalHourlyCount get(long time) {
		// The same time always returns the same object, so repeated adds accumulate.
		BiDirectionalHourlyCount result = hours.get(time);
		if (result == null) {
			result = new BiDirectionalHourlyCount(time);
			hours.put(time, result);
		}
		return result;
	}

	/**
	 * @return the hours in time order
	 */
	public Collection<BiDirectionalHourlyCount> hours() {
		return hours.values();
	}
}
