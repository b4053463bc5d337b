package com.wellalin.traffic.common;

import java.io.Serializable;

/**
 * A node of the road network, where road links start, end or cross.
 */
public class RoadNode implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until setId is called; neither constructor sets it.
	 */
	private int id;
	private int nodeCode;
	private double latitude;
	private double longitude;

	public RoadNode() {
	}

	/**
	 * @param nodeCode the client's code of the node
	 */
	public RoadNode(int nodeCode, double latitude, double longitude) {
		// The id is not set here.
		this.nodeCode = nodeCode;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getId() {
		return id;
	}

	public void setId(int value) {
		id = value;
	}

	public int getNodeCode() {
		return nodeCode;
	}

	public void setNodeCode(int value) {
		nodeCode = value;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double value) {
		latitude = value;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double value) {
		longitude = value;
	}

	/**
	 * @return true if the other node has the same coordinate
	 */
	public boolean isAtSamePlace(RoadNode other) {
		// Exact double equality: coordinates that differ by the smallest rounding count as
		// different places. A null other gives false.
		return other != null && latitude == other.latitude && longitude == other.longitude;
	}
}
