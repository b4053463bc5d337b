package com.wellalin.traffic.balancing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A {@link BalancingCache} kept in memory. Volumes of locations that are not inputs are left
 * out; volumes of one location and interval are added up.
 */
public class BalancingCacheInMemory implements BalancingCache {

	/**
	 * A location repeated in the constructor array counts once.
	 */
	private final Set<Integer> locids = new HashSet<Integer>();

	/** Volume by location, by start of interval. */
	private final TreeMap<Long, Map<Integer, Integer>> intervals = new TreeMap<Long, Map<Integer, Integer>>();

	/**
	 * @param locids the input locations
	 */
	public BalancingCacheInMemory(int[] locids) {
		for (int locid : locids) {
			this.locids.add(locid);
		}
	}

	@Override
	public void addVolume(long time, int locid, int volume) throws Exception {
		// Volumes of other locations are dropped without an error.
		if (!locids.contains(locid)) {
			return;
		}
		Map<Integer, Integer> volumes = intervals.get(time);
		if (volumes == null) {
			volumes = new HashMap<Integer, Integer>();
			intervals.put(time, volumes);
		}
		Integer previous = volumes.get(locid);
		// Adds to the same location and interval sum, e.g. 40 then 25 gives 65. The int sum wraps
		// on overflow.
		volumes.put(locid, previous != null ? previous + volume : volume);
	}

	@Override
	public void readAll(TrafficBalancingInputReceiver receiver) throws Exception {
		// TreeMap keys iterate in ascending order, so intervals go out in time order. An interval
		// holds only the locations that got a volume, so getVolume on a missing one throws.
		for (Map.Entry<Long, Map<Integer, Integer>> interval : intervals.entrySet()) {
			BalancingInputs inputs = new BalancingInputs();
			inputs.dateTime = interval.getKey();
			for (Map.Entry<Integer, Integer> v : interval.getValue().entrySet()) {
				inputs.setVolume(v.getKey(), v.getValue());
			}
			receiver.receive(inputs);
		}
	}

	/**
	 * Nothing to release: the volumes are kept for {@link #readAll(TrafficBalancingInputReceiver)},
	 * which comes after the cache is closed.
	 */
	@Override
	public void close() throws Exception {
	}
}
