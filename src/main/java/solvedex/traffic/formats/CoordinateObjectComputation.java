package solvedex.traffic.formats;

import com.ixnovia.math.Geodesy;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Computations over coordinates: centroids, great circle distances and orderings.
 */
public final class CoordinateObjectComputation {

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
			// Null objects and unset coordinates are skipped, so they do not pull the mean toward
			// 0,0.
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
		return Geodesy.GreatCircleDistance(a.latitude, a.longitude, b.latitude, b.longitude);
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
		// The center's coordinate is read once, not at every comparison.
		final LatLongCoordinate c = center.getCoordinate();
		Collections.sort(objects, new Comparator<CoordinateObject>() {
			@Override
			public int compare(CoordinateObject o1, CoordinateObject o2) {
				// Both distances are computed again at every comparison, so a sort of n objects
				// computes about n log n of them.
				return Double.compare(getGreatCircleDistance(o1.getCoordinate(), c),
						getGreatCircleDistance(o2.getCoordinate(), c));
			}
		});
	}

	/** Highest latitude (most northerly) first. */
	public static class SortByLatitude implements Comparator<CoordinateObject> {
		@Override
		public int compare(CoordinateObject o1, CoordinateObject o2) {
			// The arguments are swapped to sort in descending order. An unset coordinate sorts as
			// latitude 0.
			return Double.compare(o2.getCoordinate().latitude, o1.getCoordinate().latitude);
		}
	}

	/** Highest longitude (most easterly) first. */
	public static class SortByLongitude implements Comparator<CoordinateObject> {
		@Override
		public int compare(CoordinateObject o1, CoordinateObject o2) {
			// The arguments are swapped to sort in descending order. An unset coordinate sorts as
			// longitude 0.
			return Double.compare(o2.getCoordinate().longitude, o1.getCoordinate().longitude);
		}
	}
}
