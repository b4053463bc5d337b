package solvedex.traffic.network;

import solvedex.traffic.formats.ChannelDirEnum;

/**
 * A network object running from an origin to a destination in one direction of travel.
 */
public abstract class GCNetworkLine extends GCNetworkObjectImpl {

	/**
	 * One-based position in a route, 0 when not in one.
	 */
	public int sequenceID;

	/**
	 * Defaults to the positive direction; only setCardinality changes it.
	 */
	private boolean cardinality = true;

	public abstract GCAbstractPoint getOrigin();

	public abstract GCAbstractPoint getDestination();

	/**
	 * @return the direction of travel
	 */
	public abstract ChannelDirEnum getDirection();

	/**
	 * @return true for the positive (primary) direction of a road, false for the negative
	 */
	public boolean getCardinality() {
		return cardinality;
	}

	public void setCardinality(boolean value) {
		cardinality = value;
	}
}
