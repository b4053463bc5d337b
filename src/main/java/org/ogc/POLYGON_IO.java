package org.ogc;

import java.util.ArrayList;
import java.util.List;

/**
 * POLYGON((x y,...,x y)[,(inner ring)...]). Only the outer ring is handled: it is the one
 * written, and the one read back.
 */
public class POLYGON_IO extends SimpleFeaturesSQL_IO<List<double[]>> {

	POLYGON_IO() {
		super("POLYGON");
	}

	/**
	 * @return the outer ring as {latitude, longitude[, z]}, its first position repeated at the end
	 *         as the text holds it; inner rings (holes) are left out
	 */
	@Override
	public List<double[]> parseLatLng(String wkt) {
		List<Object> rings = children(parseTree(wkt), wkt);
		// "POLYGON EMPTY" gives an empty list.
		if (rings.isEmpty()) {
			return new ArrayList<>();
		}
		// Inner rings are still parsed, so they must be well formed, but they are not returned.
		return positions(rings.get(0), wkt);
	}

	/**
	 * @param latLng the outer ring; it is closed by repeating the first position when the last
	 *            differs from it
	 */
	@Override
	public String toString(List<double[]> latLng) {
		StringBuilder sb = new StringBuilder(tag);
		sb.append('(');
		// true closes the ring when its last position differs from the first.
		appendPositions(sb, latLng, true);
		sb.append(')');
		return sb.toString();
	}
}
