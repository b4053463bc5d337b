package solvedex.traffic.formats;

/**
 * Helpers for the pedestrian crossings of an intersection.
 */
public final class CrossingUtils {

	private CrossingUtils() {
	}

	/**
	 * Adds a channel for the pedestrian crossing of one leg of an intersection. Both ends of the
	 * channel are crossings, the from end lies on the leg and the lane is undefined.
	 *
	 * @param leg the leg crossed
	 * @param crossingDir 0 for both directions, 1 for walking clockwise around the intersection
	 *            (on the north leg: eastward), 2 for anti-clockwise (on the north leg: westward)
	 * @return the channel added
	 */
	public static ChannelData addChannelAsIntersectionCrossing(RawTrafficDataStation S, int channelID, ChannelDirEnum leg,
			int crossingDir) {
		ChannelData result = S.addChannel(channelID);
		result.from.setDir(leg);
		result.from.laneType = ChannelLaneUsageType.crossing;
		result.to1.laneType = ChannelLaneUsageType.crossing;
		switch (crossingDir) {
		case 1:
			// Two 45 degree steps make a quarter turn clockwise from the leg, e.g. from leg n to
			// e.
			result.to1.setDir(leg.rotate(2));
			break;
		case 2:
			result.to1.setDir(leg.rotate(-2));
			break;
		// Any value other than 1 or 2, not only 0, gives both directions.
		default:
			result.to1.setDir(ChannelDirEnum.undefined);
		}
		return result;
	}
}
