package com.ixnovia.math;

import com.ixnovia.apputils.LatLngPoint;

/**
 * Distances and positions on a spherical Earth of mean radius 6371008.8 m. Angles are in
 * decimal degrees, bearings clockwise from north, distances in metres.
 */
public final class Geodesy {

	/** Mean Earth radius in metres (IUGG). */
	static final double EARTH_RADIUS_M = 6371008.8;

	private Geodesy() {
	}

	/**
	 * The great-circle distance in metres between two positions, by the haversine formula.
	 */
	public static double GreatCircleDistance(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dPhi = phi2 - phi1;
		double dLambda = Math.toRadians(lon2 - lon1);
		// a is the square of half the chord between the points on a unit sphere.
		double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
				+ Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		// atan2 keeps the result accurate for points that are very near each other or nearly
		// opposite.
		return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * The position reached by going the given distance along a great circle from a start
	 * position on an initial bearing. The longitude is normalised to [-180, 180).
	 */
	public static LatLngPoint LatLongFromLength(double lat, double lon, double bearingDegrees, double distanceMeters) {
		// Angular distance in radians: 1000 m is about 0.000157.
		double delta = distanceMeters / EARTH_RADIUS_M;
		double theta = Math.toRadians(bearingDegrees);
		double phi1 = Math.toRadians(lat);
		double lambda1 = Math.toRadians(lon);
		double sinPhi2 = Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta);
		// asin gives -90 to 90 degrees, so the latitude always stays in range.
		double phi2 = Math.asin(sinPhi2);
		double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
				Math.cos(delta) - Math.sin(phi1) * sinPhi2);
		// Adding 540 keeps the left operand of % positive for any result of the step above, since
		// Java's % keeps the sign. e.g. 190 gives (730 % 360) - 180 = -170.
		double lon2 = (Math.toDegrees(lambda2) + 540.0) % 360.0 - 180.0;
		return new LatLngPoint(Math.toDegrees(phi2), lon2);
	}
}
