package org.ogc;

import java.util.List;

/**
 * POINT(x y)
 */
public class POINT_IO extends SimpleFeaturesSQL_IO<double[]> {

	/** the spatial reference of WGS84 latitude and longitude */
	private static final int SRID_WGS84 = 4326;

	POINT_IO() {
		super("POINT");
	}

	/**
	 * @return {latitude, longitude[, z]}
	 */
	@Override
	public double[] parseLatLng(String wkt) {
		List<double[]> pos = positions(parseTree(wkt), wkt);
		// "POINT EMPTY" gives no position and so throws here.
		if (pos.size() != 1) {
			throw new IllegalArgumentException("A POINT holds one position: " + wkt);
		}
		return pos.get(0);
	}

	@Override
	public String toString(double[] latLng) {
		// A z entry is not written.
		return toString(latLng[0], latLng[1], false);
	}

	/**
	 * @param ewkt true to lead with the WGS84 spatial reference, "SRID=4326;", as extended WKT
	 * @return e.g. POINT(151.2 -33.8) for latitude -33.8, longitude 151.2
	 */
	public String toString(double latitude, double longitude, boolean ewkt) {
		StringBuilder sb = new StringBuilder();
		if (ewkt) {
			// With ewkt false the result is plain WKT.
			sb.append("SRID=").append(SRID_WGS84).append(';');
		}
		sb.append(tag).append('(');
		// The position is written as x y, so the longitude comes first.
		appendPosition(sb, new double[] { latitude, longitude });
		sb.append(')');
		return sb.toString();
	}
}
