package solvedex.traffic.network;

/**
 * A node of the road network, where segments start and end.
 */
public class GCNetworkPoint extends GCAbstractPoint {

	public GCNetworkPoint() {
		// The point's ID stays 0 until setID is called, as for the end points of a new segment.
		this(0L);
	}

	public GCNetworkPoint(long ID) {
		super(ID);
	}
}
