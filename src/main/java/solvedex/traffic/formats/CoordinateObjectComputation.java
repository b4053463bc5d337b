package solvedex.traffic.formats;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Computations over coordinates: centroids, great circle distances and orderings.
 */
public final class CoordinateObjectComputation {

	/** mean earth radius in meters */
	private static final double EARTH_RADIUS_M = 6371008.8;

	private CoordinateObjectComputation() {
	}

	/**
	 * @return the mean latitude and longitude of the objects that have a coordinate; an unset
	 *         coordinate when none has
	 */
	public static LatLongCoordinate getCentroid(Iterable<? extends CoordinateObject> objects) {
		double lat = 0;
		double lng = 0;
		int count = 0;
		for (CoordinateObject o : objects) {
			LatLongCoordinate c = (o != null) ? o.getCoordinate() : null;
			if (c != null && c.isSet()) {
				lat += c.latitude;
				lng += c.longitude;
				count++;
			}
		}
		LatLongCoordinate result = new LatLongCoordinate();
		if (count > 0) {
			result.setLatLng(lat / count, lng / count);
		}
		return result;
	}

	/**
	 * @return the distance along the earth's surface in meters (haversine formula)
	 */
	public static double getGreatCircleDistance(LatLongCoordinate a, LatLongCoordinate b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	/** Sorts north to south. */
	public static void sortByLatitude(List<? extends CoordinateObject> objects) {
		Collections.sort(objects, new SortByLatitude());
	}

	/** Sorts east to west. */
	public static void sortByLongitude(List<? extends CoordinateObject> objects) {
		Collections.sort(objects, new SortByLongitude());
	}

	/** Sorts the nearest to the center first. */
	public static void sortByProximity(List<? extends CoordinateObject> objects, CoordinateObject center) {
		final LatLongCoordinate c = center.getCoordinate();
		Collections.sort(objects, new Comparator<CoordinateObject>() {
			@Override
			public int compare(CoordinateObject o1, CoordinateObject o2) {
				return Double.compare(getGreatCircleDistance(o1.getCoordinate(), c),
						getGreatCircleDistance(o2.getCoordinate(), c));
			}
		});
	}

	/** Highest latitude (most northerly) first. */
	public static class SortByLatitude implements Comparator<CoordinateObject> {
		@Override
		public int compare(CoordinateObject o1, CoordinateObject o2) {
			return Double.compare(o2.getCoordinate().latitude, o1.getCoordinate().latitude);
		}
	}

	/** Highest longitude (most easterly) first. */
	public static class SortByLongitude implements Comparator<CoordinateObject> {
		@Override
		public int compare(CoordinateObject o1, CoordinateObject o2) {
			return Double.compare(o2.getCoordinate().longitude, o1.getCoordinate().longitude);
		}
	}
}
