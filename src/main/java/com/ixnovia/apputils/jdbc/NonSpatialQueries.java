package com.ixnovia.apputils.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * Spatial conditions for databases without spatial types, where positions are kept in a
 * latitude column and a longitude column: plain arithmetic on the two columns, which every SQL
 * database can run. Lines are stored as WKT text.
 */
public class NonSpatialQueries implements SpatialQueryResource {

	/** kilometres per degree of latitude (mean earth radius 6371.0088 km) */
	protected static final double KM_PER_DEGREE = 6371.0088 * Math.PI / 180.0;

	public NonSpatialQueries() {
	}

	private static String[] latLngFields(String[] fields) {
		if (fields == null || fields.length != 2) {
			throw new IllegalArgumentException("Positions without a spatial type need a latitude column and a longitude column");
		}
		return fields;
	}

	/**
	 * A bounding box on both columns, then the distance on a local flat projection (accurate to
	 * well under 1% for radii of tens of kilometres).
	 */
	@Override
	public String getInsideCircle_SQLWhereOperand(String[] fields, double lat, double lng, double radiusKm) {
		String latField = latLngFields(fields)[0];
		String lngField = fields[1];
		// Degrees of longitude shrink with the cosine of the latitude. At 60° this gives about
		// 111.2 × 0.5 ≈ 55.6 km per degree.
		double kmPerDegreeLng = KM_PER_DEGREE * Math.cos(Math.toRadians(lat));
		double dLat = radiusKm / KM_PER_DEGREE;
		// The floor avoids division by zero at the poles. There the box spans an enormous
		// longitude range.
		double dLng = radiusKm / Math.max(kmPerDegreeLng, 1e-9);
		String dy = "(" + latField + " - " + lat + ")";
		String dx = "(" + lngField + " - " + lng + ")";
		// The bounding box lets an index on the columns narrow the rows before the arithmetic
		// runs. Squared distances are compared so that SQL needs no square root; a 10 km radius
		// compares with 100.0.
		return "(" + latField + " BETWEEN " + (lat - dLat) + " AND " + (lat + dLat)
				+ " AND " + lngField + " BETWEEN " + (lng - dLng) + " AND " + (lng + dLng)
				+ " AND " + dy + " * " + dy + " * " + (KM_PER_DEGREE * KM_PER_DEGREE)
				+ " + " + dx + " * " + dx + " * " + (kmPerDegreeLng * kmPerDegreeLng)
				+ " <= " + (radiusKm * radiusKm) + ")";
	}

	/**
	 * A bounding box on both columns, then the even-odd rule: a point is inside when a ray from it
	 * towards increasing longitude crosses the polygon's edges an odd number of times. Each edge
	 * gives a CASE of 1 or 0, and the sum is odd when it differs from twice the floor of its half.
	 */
	@Override
	public String getInsidePolygon_SQLWhereOperand(String[] fields, List<double[]> vertices) {
		String latField = latLngFields(fields)[0];
		String lngField = fields[1];
		if (vertices.size() < 3) {
			throw new IllegalArgumentException("A polygon needs at least 3 vertices");
		}
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
		StringBuilder crossings = new StringBuilder();
		for (int i = 0; i < vertices.size(); i++) {
			double[] a = vertices.get(i);
			// The modulo joins the last vertex back to the first. If the caller already repeated
			// the first vertex, the extra edge has equal latitudes and is skipped.
			double[] b = vertices.get((i + 1) % vertices.size());
			minLat = Math.min(minLat, a[0]);
			maxLat = Math.max(maxLat, a[0]);
			minLng = Math.min(minLng, a[1]);
			maxLng = Math.max(maxLng, a[1]);
			if (a[0] == b[0]) {
				// an edge along a parallel is never crossed by the ray
				continue;
			}
			// This is the change in longitude per degree of latitude. The edge crosses the point's
			// latitude at a[1] + (lat - a[0]) * slope.
			double slope = (b[1] - a[1]) / (b[0] - a[0]);
			if (crossings.length() > 0) {
				crossings.append(" + ");
			}
			// The latitude range is half-open, so a vertex shared by two edges is counted for only
			// one of them.
			crossings.append("CASE WHEN ").append(latField).append(" >= ").append(Math.min(a[0], b[0]))
					.append(" AND ").append(latField).append(" < ").append(Math.max(a[0], b[0]))
					.append(" AND ").append(lngField).append(" < ").append(a[1]).append(" + (").append(latField).append(" - ").append(a[0]).append(") * ").append(slope)
					.append(" THEN 1 ELSE 0 END");
		}
		String sum = "(" + crossings + ")";
		// The sum is odd when it differs from twice the floor of its half. With 3 crossings, 2 *
		// FLOOR(1.5) = 2, which differs from 3. Dividing by 2.0 avoids integer division.
		return "(" + latField + " BETWEEN " + minLat + " AND " + maxLat
				+ " AND " + lngField + " BETWEEN " + minLng + " AND " + maxLng
				+ " AND " + sum + " <> 2 * FLOOR(" + sum + " / 2.0))";
	}

	/**
	 * @return the line as a WKT string literal, 'LINESTRING(lng lat, ...)'
	 */
	@Override
	public String getInsertLine(List<double[]> points) {
		return "'LINESTRING(" + toWKTCoordinates(points) + ")'";
	}

	/**
	 * @return "lng lat, lng lat, ..." for {latitude, longitude} points
	 */
	protected static String toWKTCoordinates(List<double[]> latLngs) {
		StringBuilder sb = new StringBuilder();
		for (double[] p : latLngs) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			// WKT writes x before y, so the longitude comes first.
			sb.append(p[1]).append(' ').append(p[0]);
		}
		return sb.toString();
	}

	/**
	 * @return the polygon's vertices as a closed ring (last point equal to the first) running
	 * counter-clockwise on a map, as spatial databases want outer rings
	 */
	protected static List<double[]> toCounterClockwiseRing(List<double[]> latLngs) {
		// The list is copied so that closing and reversing leave the caller's list unchanged. The
		// point arrays themselves are shared.
		List<double[]> ring = new ArrayList<double[]>(latLngs);
		double[] first = ring.get(0);
		double[] last = ring.get(ring.size() - 1);
		if (first[0] != last[0] || first[1] != last[1]) {
			ring.add(first);
		}
		// shoelace formula with x = longitude, y = latitude: positive area is counter-clockwise
		double area2 = 0;
		for (int i = 0; i + 1 < ring.size(); i++) {
			// Example: the {lat, lng} points (0,0), (0,1), (1,1), (1,0) give area2 = 2, so that
			// ring is kept as it is. Reversing keeps the ring closed, because its first and last
			// points are equal.
			area2 += ring.get(i)[1] * ring.get(i + 1)[0] - ring.get(i + 1)[1] * ring.get(i)[0];
		}
		if (area2 < 0) {
			java.util.Collections.reverse(ring);
		}
		return ring;
	}
}
