package solvedex.traffic.formats;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The lane of a channel: a lane number of 0 or more, or undefined. There is one instance per lane
 * number, so lanes may be compared with ==.
 */
public final class ChannelLaneData implements IdDesc {

	/**
	 * One instance per lane number, shared by all threads, so lanes can be compared with ==.
	 */
	private static final ConcurrentHashMap<Integer, ChannelLaneData> LANES = new ConcurrentHashMap<Integer, ChannelLaneData>();

	/** No lane given; its code is -1. */
	public static final ChannelLaneData undefined = new ChannelLaneData(-1);

	private final int code;

	private ChannelLaneData(int code) {
		this.code = code;
	}

	/**
	 * @return the lane; undefined for a negative number
	 */
	public static ChannelLaneData fromCode(int code) {
		if (code < 0) {
			return undefined;
		}
		// computeIfAbsent creates at most one lane per number even when threads race. Negative
		// numbers never enter the map, so undefined is the only lane with code -1.
		return LANES.computeIfAbsent(code, ChannelLaneData::new);
	}

	/** @return the lane number, -1 when undefined */
	public int getCode() {
		return code;
	}

	/** @return the lane number as text, e.g. "2"; "undefined" when undefined */
	@Override
	public String getId() {
		return (this == undefined) ? "undefined" : Integer.toString(code);
	}

	@Override
	public String getDescription() {
		return (this == undefined) ? "Undefined lane" : "Lane " + code;
	}

	@Override
	public String toString() {
		return getId();
	}
}
