package solvedex.traffic.formats;

/**
 * Anything that traffic data records in time on a channel: a vehicle, a tally, an event or a raw
 * detector hit.
 */
public abstract class RawTrafficDataTrafficElement implements TimedObject {

	/** the channel the element was recorded on */
	public int channelID;
	/** see {@link TimedObject} */
	protected long time;

	/**
	 * The time is the one given to the constructor or set by the subclass, plus every amount
	 * passed to addTime since.
	 */
	@Override
	public long getTime() {
		return time;
	}

	/** Moves the element in time, e.g. from a time relative to a file start to a full time. */
	public void addTime(long msecs) {
		// A negative amount moves the element earlier. There is no overflow check.
		time += msecs;
	}
}
