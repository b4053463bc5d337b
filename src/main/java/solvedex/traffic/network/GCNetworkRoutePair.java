package solvedex.traffic.network;

import solvedex.traffic.formats.LatLongCoordinate;

import java.util.Map;

/**
 * The two directions of a named road: the positive (cardinal) route and the negative one. Either
 * may be null.
 */
public class GCNetworkRoutePair implements GCNetworkObject {

	public GCNetworkRoute positive;
	public GCNetworkRoute negative;
	/**
	 * When this is null, the name comes from the first route present.
	 */
	public String sourceID;

	public boolean hasData() {
		return positive != null || negative != null;
	}

	/**
	 * @return the route present, the positive one first; null when neither is
	 */
	private GCNetworkRoute first() {
		return positive != null ? positive : negative;
	}

	/**
	 * @return the ID of the positive route, else of the negative; 0 when neither is present
	 */
	@Override
	public long getAsLong() {
		// The hasData check guards first(), which is null when both routes are.
		return hasData() ? first().getAsLong() : 0;
	}

	@Override
	public long getOwner() {
		return hasData() ? first().getOwner() : 0;
	}

	/**
	 * @return the pair's own name, else the name of its routes
	 */
	@Override
	public String getSourceID() {
		// An explicit name wins. A null name with no routes stays null.
		if (sourceID != null || !hasData()) {
			return sourceID;
		}
		return first().getSourceID();
	}

	@Override
	public int getLevel() {
		return hasData() ? first().getLevel() : 0;
	}

	@Override
	public long getCreated() {
		return hasData() ? first().getCreated() : 0;
	}

	/**
	 * @return the length of the longer direction
	 */
	@Override
	public long lengthM() {
		// A missing direction counts as 0, so one route alone gives its own length. For example,
		// 1200 m and 1180 m give 1200.
		return Math.max(positive != null ? positive.lengthM() : 0, negative != null ? negative.lengthM() : 0);
	}

	@Override
	public LatLongCoordinate getCoordinate() {
		// A new unset coordinate is returned when there are no routes, never null.
		return hasData() ? first().getCoordinate() : new LatLongCoordinate();
	}

	@Override
	public Map<String, Map<String, Object>> getAdditionalInfo() {
		return null;
	}

	/**
	 * @return the highest segment sequence number of either direction, 0 when there are none
	 */
	public int getMaxSequenceID() {
		return Math.max(getMaxSequenceID(positive), getMaxSequenceID(negative));
	}

	private static int getMaxSequenceID(GCNetworkRoute route) {
		int result = 0;
		if (route != null) {
			for (GCNetworkSegment s : route.segments()) {
				// Segments not in a route have 0, so they never raise the maximum.
				result = Math.max(result, s.sequenceID);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// A missing direction prints as an empty ID, e.g. "M1 +17 -".
		return getSourceID() + " +" + (positive != null ? positive.getAsLong() : "") + " -" + (negative != null ? negative.getAsLong() : "");
	}
}
