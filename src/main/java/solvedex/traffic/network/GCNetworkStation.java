package solvedex.traffic.network;

import java.util.Map;
import java.util.TreeMap;

/**
 * A traffic monitoring station (or an intersection) as a point of the network. Its source ID is the
 * station ID.
 */
public class GCNetworkStation extends GCAbstractPoint {

	public final GCNetworkStationInfoRecord attributes = new GCNetworkStationInfoRecord();

	/** lanes by the direction traffic comes from */
	public final LanesByDirection approaches = new LanesByDirection();
	/** lanes by the direction traffic goes to */
	public final LanesByDirection destinations = new LanesByDirection();

	public GCNetworkStation(long ID, String stationID) {
		super(ID);
		// The source ID doubles as the station ID; getStationID reads it.
		this.sourceID = stationID;
	}

	public String getStationID() {
		return sourceID;
	}

	/**
	 * Numbers of lanes by compass direction code (1 north to 8 north west), written as
	 * "code:lanes" pairs separated by commas in code order, e.g. "1:2,5:2".
	 */
	public static class LanesByDirection {

		/**
		 * A TreeMap keeps the codes ascending, which fixes the order toString writes them in.
		 */
		private final Map<Integer, Integer> lanes = new TreeMap<>();

		/**
		 * Adds lanes in the direction.
		 */
		public void inc(int dirCode, int numberOfLanes) {
			// Repeated codes add up. For example, inc(1, 2) then inc(1, 1) gives "1:3".
			lanes.merge(dirCode, numberOfLanes, Integer::sum);
		}

		/**
		 * Replaces the lanes with those written in the text; null or empty text clears them.
		 *
		 * @throws NumberFormatException for text not in the "code:lanes,..." form
		 */
		public void set(String value) {
			// Cleared first, so a parse failure leaves only the pairs read before the bad one.
			lanes.clear();
			if (value == null || value.trim().length() == 0) {
				return;
			}
			// Duplicate codes in the text add up, e.g. "1:2,1:1" reads as 1:3.
			for (String pair : value.split(",")) {
				int colon = pair.indexOf(':');
				if (colon < 0) {
					throw new NumberFormatException("Not a direction:lanes pair: " + pair);
				}
				// Spaces around numbers are allowed, e.g. "1: 2". A non-number throws
				// NumberFormatException from parseInt.
				inc(Integer.parseInt(pair.substring(0, colon).trim()), Integer.parseInt(pair.substring(colon + 1).trim()));
			}
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			for (Map.Entry<Integer, Integer> e : lanes.entrySet()) {
				if (result.length() > 0) {
					result.append(',');
				}
				result.append(e.getKey()).append(':').append(e.getValue());
			}
			return result.toString();
		}
	}
}
