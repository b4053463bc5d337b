package solvedex.gcfuri.drivers.trafficserver;

import solvedex.traffic.formats.Intersection;
import solvedex.traffic.formats.LatLongCoordinate;

import java.util.List;

/**
 * Writes the geometry of intersection movements as GeoJSON (RFC 7946) geometry objects, as a
 * spatial database reads them with ST_GeomFromGeoJSON.
 */
public final class IntersectionGeoJSONWriter {

	private IntersectionGeoJSONWriter() {
	}

	/**
	 * @return the path of the movement as a LineString in travel order, positions longitude first,
	 *         e.g. {"type":"LineString","coordinates":[[144.9,-37.8],[144.91,-37.8]]}; null when
	 *         the path has fewer than two set positions
	 */
	public static String toTurnPath(Intersection.TurnByDir turn) {
		List<LatLongCoordinate> path = turn.getPath();
		StringBuilder coordinates = new StringBuilder();
		int count = 0;
		for (LatLongCoordinate c : path) {
			// Unset positions are left out and not counted, so a path with gaps still yields a
			// line of its set positions.
			if (!c.isSet()) {
				continue;
			}
			if (count > 0) {
				coordinates.append(',');
			}
			coordinates.append('[').append(c.longitude).append(',').append(c.latitude).append(']');
			count++;
		}
		// A GeoJSON LineString needs at least two positions.
		if (count < 2) {
			return null;
		}
		return "{\"type\":\"LineString\",\"coordinates\":[" + coordinates + "]}";
	}
}
