package solvedex.traffic.formats;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CoordinateObjectComputationTest {

	@Test
	void greatCircleDistanceAndCentroid() {
		// One degree of latitude on the mean sphere is 111.195 km.
		assertEquals(111195.1, CoordinateObjectComputation.getGreatCircleDistance(new LatLongCoordinate(0, 0),
				new LatLongCoordinate(1, 0)), 0.1);
		// Sydney to Melbourne is about 713.8 km on the sphere.
		assertEquals(713.8, CoordinateObjectComputation.getGreatCircleDistance(new LatLongCoordinate(-33.8688, 151.2093),
				new LatLongCoordinate(-37.8136, 144.9631)) / 1000, 0.5);

		// Objects without a coordinate do not pull the centroid to 0,0.
		LatLongCoordinate c = CoordinateObjectComputation.getCentroid(
				Arrays.asList(new LatLongCoordinate(10, 20), new LatLongCoordinate(), new LatLongCoordinate(20, 40)));
		// The centroid is the mean of the two set points: (10 + 20) / 2 and (20 + 40) / 2.
		assertEquals(15, c.latitude, 1e-12);
		assertEquals(30, c.longitude, 1e-12);

		List<LatLongCoordinate> points = new ArrayList<>(Arrays.asList(new LatLongCoordinate(-37, 145),
				new LatLongCoordinate(-33, 151), new LatLongCoordinate(-35, 149)));
		// Sorts the list in place, northernmost first.
		CoordinateObjectComputation.sortByLatitude(points);
		assertEquals(-33, points.get(0).latitude);
		// The reference point is nearest -35,149, which moves to the front.
		CoordinateObjectComputation.sortByProximity(points, new LatLongCoordinate(-35.3, 149.1));
		assertEquals(-35, points.get(0).latitude);
	}
}
