package org.ogc;

import java.util.ArrayList;
import java.util.List;

/**
 * MULTIPOLYGON(((x y,...)),((x y,...))). As with POLYGON_IO, each polygon is handled by its outer
 * ring.
 */
public class MULTIPOLYGON_IO extends SimpleFeaturesSQL_IO<List<List<double[]>>> {

	MULTIPOLYGON_IO() {
		super("MULTIPOLYGON");
	}

	/**
	 * @return the outer ring of each polygon, in the order of the text
	 */
	@Override
	public List<List<double[]>> parseLatLng(String wkt) {
		List<List<double[]>> result = new ArrayList<>();
		for (Object polygon : children(parseTree(wkt), wkt)) {
			List<Object> rings = children(polygon, wkt);
			// A polygon written as "()" has no rings and is left out, so the result may hold fewer
			// polygons than the text.
			if (!rings.isEmpty()) {
				result.add(positions(rings.get(0), wkt));
			}
		}
		return result;
	}

	/**
	 * @param latLng the outer ring of each polygon; each is closed as in POLYGON_IO
	 */
	@Override
	public String toString(List<List<double[]>> latLng) {
		StringBuilder sb = new StringBuilder(tag);
		sb.append('(');
		for (int i = 0; i < latLng.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('(');
			// Each ring is closed, then wrapped in one more pair of parentheses as a polygon of a
			// single ring.
			appendPositions(sb, latLng.get(i), true);
			sb.append(')');
		}
		sb.append(')');
		return sb.toString();
	}
}
