package org.osm;

import com.ixnovia.apputils.LatLngPoint;

/**
 * An OpenStreetMap node: a point with its OSM id.
 */
public class OSMNode {

	public final long ID;
	private final double lat;
	private final double lon;

	/**
	 * @param lat the node's lat attribute, in WGS84 degrees
	 * @param lon the node's lon attribute
	 */
	public OSMNode(long ID, double lat, double lon) {
		this.ID = ID;
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * A new point is made on each call, so a caller that changes it does not change the node.
	 */
	public LatLngPoint getLatLngPoint() {
		return new LatLngPoint(lat, lon);
	}

	@Override
	public String toString() {
		return "node " + ID + " " + lat + "," + lon;
	}
}
