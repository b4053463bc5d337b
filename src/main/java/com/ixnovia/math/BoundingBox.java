package com.ixnovia.math;

import com.ixnovia.apputils.LatLngPoint;

/**
 * The smallest latitude/longitude box holding every position added. An empty box has no
 * corners: its getters give NaN coordinates.
 */
public class BoundingBox {

	private double minLat = Double.NaN;
	private double minLng = Double.NaN;
	private double maxLat = Double.NaN;
	private double maxLng = Double.NaN;

	/** Widens the box to hold the position {latitude, longitude, ...}. */
	public void add(double[] latLng) {
		// Only the first two elements are read.
		double lat = latLng[0];
		double lng = latLng[1];
		// NaN marks an empty box. The first position must set the corners directly, because
		// Math.min and Math.max with NaN would give NaN forever.
		if (Double.isNaN(minLat)) {
			minLat = maxLat = lat;
			minLng = maxLng = lng;
			return;
		}
		minLat = Math.min(minLat, lat);
		maxLat = Math.max(maxLat, lat);
		minLng = Math.min(minLng, lng);
		maxLng = Math.max(maxLng, lng);
	}

	/** The south-west corner. */
	public LatLngPoint getBottomLeft() {
		return new LatLngPoint(minLat, minLng);
	}

	/** The north-east corner. */
	public LatLngPoint getTopRight() {
		return new LatLngPoint(maxLat, maxLng);
	}

	/** The middle of the box. */
	public LatLngPoint getCenterLatLng() {
		return new LatLngPoint((minLat + maxLat) / 2.0, (minLng + maxLng) / 2.0);
	}
}
