package com.ixnovia.math;

import com.ixnovia.apputils.LatLngPoint;
import com.ixnovia.apputils.PointXY;
import com.ixnovia.apputils.PointXYMath;

/**
 * Projects positions near an origin onto a flat pixel frame: the origin is pixel (0, 0), x grows
 * eastward and y northward by the distance in metres divided by the metres per pixel of each
 * axis (a negative value flips that axis, as for screen y growing downward). The projection is
 * equirectangular about the origin, which is accurate over a few kilometres.
 */
public class LatLngToPixel {

	private final LatLngPoint origin;
	private final double metresPerDegreeLat;
	private final double metresPerDegreeLng;
	private double metresPerPixelX = 1.0;
	private double metresPerPixelY = 1.0;

	public LatLngToPixel(LatLngPoint origin) {
		// Copied, so the frame keeps the origin's values from the time of construction.
		this.origin = new LatLngPoint(origin.latitude, origin.longitude);
		this.metresPerDegreeLat = Math.toRadians(1.0) * Geodesy.EARTH_RADIUS_M;
		// A degree of longitude shrinks with the cosine of the latitude: at 60 degrees it is half
		// of the equator's, about 55.6 km.
		this.metresPerDegreeLng = metresPerDegreeLat * Math.cos(Math.toRadians(origin.latitude));
	}

	public void setMetersPerPixel(double x, double y) {
		this.metresPerPixelX = x;
		this.metresPerPixelY = y;
	}

	public PointXY getPixelXY(LatLngPoint p) {
		double dLng = p.longitude - origin.longitude;
		// Takes the shorter way across the 180th meridian: an origin at 179 and a point at -179
		// give 2, not -358.
		if (dLng > 180) {
			dLng -= 360;
		} else if (dLng < -180) {
			dLng += 360;
		}
		double x = dLng * metresPerDegreeLng / metresPerPixelX;
		// Latitude needs no wrap, since it spans only -90 to 90.
		double y = (p.latitude - origin.latitude) * metresPerDegreeLat / metresPerPixelY;
		return PointXYMath.newPointXY(x, y);
	}
}
