package solvedex.traffic.network;

/**
 * Segments, usually in order of travel.
 */
public class GCNetworkSegmentList extends GCNetworkObjectList<GCNetworkSegment> {

	/**
	 * Fixed because the list is Serializable through ArrayList.
	 */
	private static final long serialVersionUID = 1L;
}
