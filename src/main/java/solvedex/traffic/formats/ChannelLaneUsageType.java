package solvedex.traffic.formats;

/**
 * What the lane at one end of a channel is used for.
 */
public enum ChannelLaneUsageType {
	/** not given */
	undefined,
	/** a lane of the roadway */
	road,
	/** a pedestrian crossing of a roadway */
	crossing
}
