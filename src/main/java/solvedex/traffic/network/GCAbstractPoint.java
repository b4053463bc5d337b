package solvedex.traffic.network;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.math.ComputeGradient;

/**
 * A network object at one position.
 */
public abstract class GCAbstractPoint extends GCNetworkObjectImpl {

	/**
	 * Final and moved in place, so a reference taken from getCoordinate follows later moves.
	 */
	private final LatLongCoordinate coordinate = new LatLongCoordinate();

	/**
	 * The OpenStreetMap node ID the point was built from, 0 when none.
	 */
	public long OSM;

	protected GCAbstractPoint(long ID) {
		this.ID = ID;
	}

	@Override
	public LatLongCoordinate getCoordinate() {
		return coordinate;
	}

	/**
	 * Moves the point along the great circle in the direction; an undefined direction leaves it.
	 */
	@Override
	public void moveTo(ChannelDirEnum dir, int meters) {
		ComputeGradient.move(coordinate, dir, meters);
	}
}
