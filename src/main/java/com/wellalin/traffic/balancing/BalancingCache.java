package com.wellalin.traffic.balancing;

/**
 * Collects the volumes of the input locations of balancing rules, interval by interval, and
 * hands them back as one {@link BalancingInputs} per interval.
 */
public interface BalancingCache {

	/**
	 * @param time start of the interval, in milliseconds
	 */
	public void addVolume(long time, int locid, int volume) throws Exception;

	/**
	 * Sends the inputs of each interval, in time order, to the receiver.
	 */
	public void readAll(TrafficBalancingInputReceiver receiver) throws Exception;

	/**
	 * readAll follows close, so closing must not discard the collected volumes.
	 */
	public void close() throws Exception;
}
