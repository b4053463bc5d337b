package org.ogc;

import java.util.List;

/**
 * LINESTRING(x y,x y,...)
 */
public class LINESTRING_IO extends SimpleFeaturesSQL_IO<List<double[]>> {

	LINESTRING_IO() {
		super("LINESTRING");
	}

	/**
	 * @return the vertices as {latitude, longitude[, z]}
	 */
	@Override
	public List<double[]> parseLatLng(String wkt) {
		// The top list must hold only positions; a nested list throws.
		return positions(parseTree(wkt), wkt);
	}

	/**
	 * @param latLng the vertices as {latitude, longitude, ...}; the text keeps x and y only
	 */
	@Override
	public String toString(List<double[]> latLng) {
		StringBuilder sb = new StringBuilder(tag);
		// The line is not closed: the last position is never repeated.
		appendPositions(sb, latLng, false);
		return sb.toString();
	}
}
