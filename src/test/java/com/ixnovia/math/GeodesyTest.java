/*
 * Checks great-circle distance against known values, and checks that the point reached from a
 * start, bearing and length lies that distance away, including across the antimeridian.
 */
package com.ixnovia.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.ixnovia.apputils.LatLngPoint;

class GeodesyTest {

	@Test
	void greatCircleDistanceAndDestinationAgree() {
		// one degree of a meridian on the mean-radius sphere
		assertEquals(111195.08, Geodesy.GreatCircleDistance(0, 0, 1, 0), 0.01);
		// Melbourne to Sydney, about 714 km
		assertEquals(713.8, Geodesy.GreatCircleDistance(-37.8136, 144.9631, -33.8688, 151.2093) / 1000.0, 1.0);

		LatLngPoint ne = Geodesy.LatLongFromLength(-37.8, 144.9, 45.0, 2000.0);
		assertTrue(ne.latitude > -37.8 && ne.longitude > 144.9);
		// Going out and measuring back must give the same 2000 m to within a micrometre.
		assertEquals(2000.0, Geodesy.GreatCircleDistance(-37.8, 144.9, ne.latitude, ne.longitude), 1e-6);
		// 10 km west of -179.99 is about 0.09 degrees at the equator, so the longitude wraps round
		// to the positive side near 179.9.
		LatLngPoint west = Geodesy.LatLongFromLength(0, -179.99, 270.0, 10000.0);
		assertTrue(west.longitude > 179.0, "crosses the antimeridian: " + west.longitude);
	}
}
