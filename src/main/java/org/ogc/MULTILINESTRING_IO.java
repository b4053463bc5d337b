/*
 * Converts between MULTILINESTRING well-known text and a list of lines, each a vertex list in
 * latitude, longitude order.
 */
package org.ogc;

import java.util.ArrayList;
import java.util.List;

/**
 * MULTILINESTRING((x y,...),(x y,...))
 */
public class MULTILINESTRING_IO extends SimpleFeaturesSQL_IO<List<List<double[]>>> {

	MULTILINESTRING_IO() {
		super("MULTILINESTRING");
	}

	/**
	 * @return one vertex list per line
	 */
	@Override
	public List<List<double[]>> parseLatLng(String wkt) {
		List<List<double[]>> result = new ArrayList<>();
		// Each child of the outer parentheses is one line's position list; "EMPTY" yields no
		// children and so an empty result.
		for (Object line : children(parseTree(wkt), wkt)) {
			result.add(positions(line, wkt));
		}
		return result;
	}

	@Override
	public String toString(List<List<double[]>> latLng) {
		StringBuilder sb = new StringBuilder(tag);
		sb.append('(');
		for (int i = 0; i < latLng.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			// False, since a line is not a ring and its first vertex is never repeated.
			appendPositions(sb, latLng.get(i), false);
		}
		sb.append(')');
		return sb.toString();
	}
}
