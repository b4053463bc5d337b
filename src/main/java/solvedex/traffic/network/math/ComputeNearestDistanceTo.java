package solvedex.traffic.network.math;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkObject;
import solvedex.traffic.network.GCNetworkSegment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Nearest distances on the sphere from a position to network objects: to the line of a segment,
 * to the position of anything else.
 */
public final class ComputeNearestDistanceTo {

	private ComputeNearestDistanceTo() {
	}

	/**
	 * Removes the objects farther than the radius from the center, and those without a position.
	 *
	 * @return the same collection, filtered
	 */
	public static <T extends GCNetworkObject, L extends Collection<T>> L filterWithin(L items, CoordinateObject center, double radiusM) {
		LatLongCoordinate c = center.getCoordinate();
		Iterator<T> it = items.iterator();
		while (it.hasNext()) {
			// The negated comparison also removes objects whose distance is NaN, that is, those
			// without a position.
			if (!(getMeters(it.next(), c) <= radiusM)) {
				it.remove();
			}
		}
		return items;
	}

	/**
	 * @return the distance in meters from the position to the nearest point of the object; not a
	 *         number when the object has no position
	 */
	public static double getMeters(GCNetworkObject o, LatLongCoordinate p) {
		if (o instanceof GCNetworkSegment) {
			GCNetworkSegment s = (GCNetworkSegment) o;
			List<LatLongCoordinate> line = new ArrayList<>();
			// Unset vertices are dropped, so the line joins the set ones directly.
			for (LatLongCoordinate v : s) {
				if (v.isSet()) {
					line.add(v);
				}
			}
			// Without set vertices the segment's ends stand in. If neither end is set, the list
			// stays empty and the result is NaN.
			if (line.isEmpty()) {
				addIfSet(s.getOrigin().getCoordinate(), line);
				addIfSet(s.getDestination().getCoordinate(), line);
			}
			return getMetersToLine(line, p);
		}
		LatLongCoordinate c = o.getCoordinate();
		if (c == null || !c.isSet()) {
			return Double.NaN;
		}
		return ComputeLength.getMeters(c, p);
	}

	/**
	 * @return the distance in meters from the position to the nearest point of the line through
	 *         the vertices; not a number for no vertices
	 */
	static double getMetersToLine(List<LatLongCoordinate> line, LatLongCoordinate p) {
		if (line.isEmpty()) {
			return Double.NaN;
		}
		// Starting from the first vertex gives a distance even for a line of one vertex.
		double result = ComputeLength.getMeters(line.get(0), p);
		for (int i = 1; i < line.size(); i++) {
			result = Math.min(result, getMetersToArc(line.get(i - 1), line.get(i), p));
		}
		return result;
	}

	/**
	 * The cross-track distance to the great circle through a and b when the foot of the
	 * perpendicular lies between them, otherwise the distance to the nearer end.
	 */
	static double getMetersToArc(LatLongCoordinate a, LatLongCoordinate b, LatLongCoordinate p) {
		double dAB = ComputeGradient.getAngularDistance(a, b);
		double dAP = ComputeGradient.getAngularDistance(a, p);
		// A zero-length arc, or p lying on a, has no usable angle between bearings.
		if (dAB == 0 || dAP == 0) {
			return Math.min(ComputeLength.getMeters(a, p), ComputeLength.getMeters(b, p));
		}
		double theta = Math.toRadians(ComputeGradient.getGreatCircleBearing(a, p) - ComputeGradient.getGreatCircleBearing(a, b));
		double crossTrack = Math.asin(Math.sin(dAP) * Math.sin(theta));
		// Rounding can push the cosine ratio just past ±1, where acos would return NaN.
		double alongTrack = Math.acos(Math.max(-1, Math.min(1, Math.cos(dAP) / Math.cos(crossTrack))));
		// cos(theta) < 0 puts p behind a. An along-track distance beyond dAB puts the foot past b.
		if (Math.cos(theta) < 0 || alongTrack > dAB) {
			return Math.min(ComputeLength.getMeters(a, p), ComputeLength.getMeters(b, p));
		}
		// Spherical, with the mean radius, while the end distances above are ellipsoidal.
		return Math.abs(crossTrack) * ComputeGradient.EARTH_RADIUS_M;
	}

	private static void addIfSet(LatLongCoordinate c, List<LatLongCoordinate> target) {
		if (c.isSet()) {
			target.add(c);
		}
	}
}
