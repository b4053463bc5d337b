/*
 * Checks the geodesy helpers against an ellipsoidal reference pair and against each other. It
 * covers the length between coordinates, moving a point by compass direction and distance, the
 * bearing between points, and filtering segments by nearest distance to a point.
 */
package solvedex.traffic.network.math;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentList;

class GeodesyTest {

	/**
	 * Converts degrees, minutes and seconds to decimal degrees, applying the sign of the degrees
	 * to the whole value, so -37° 57' becomes -37.95.
	 */
	private static double dms(int d, int m, double s) {
		return Math.signum(d) * (Math.abs(d) + m / 60.0 + s / 3600.0);
	}

	@Test
	void ellipsoidalLengthMatchesVincentysFlindersPeakToBuninyong() {
		LatLongCoordinate flindersPeak = new LatLongCoordinate(dms(-37, 57, 3.72030), dms(144, 25, 29.52440));
		LatLongCoordinate buninyong = new LatLongCoordinate(dms(-37, 39, 10.15610), dms(143, 55, 35.38390));
		// The tolerance is 1 mm on about 55 km.
		assertEquals(54972.271, ComputeLength.getMeters(flindersPeak, buninyong), 0.001);

		GCNetworkSegment s = new GCNetworkSegment();
		s.setPoints(flindersPeak, buninyong);
		// lengthM gives whole metres.
		assertEquals(54972, s.lengthM());
		// The compass direction comes from the line when no leg is stored: the initial bearing is
		// about 306.9 degrees.
		assertEquals(ChannelDirEnum.nw, s.getDirection());
	}

	@Test
	void movingAPointKeepsTheDistanceOnTheEllipsoid() {
		GCNetworkPoint p = new GCNetworkPoint(1);
		p.getCoordinate().setLatLng(-37.8, 144.9);
		LatLongCoordinate start = new LatLongCoordinate(-37.8, 144.9);
		// The direction ne is taken as a bearing of 45 degrees.
		p.moveTo(ChannelDirEnum.ne, 2500);
		assertEquals(2500, ComputeLength.getMeters(start, p.getCoordinate()), 0.001);
		assertEquals(45, ComputeGradient.getBearing(start, p.getCoordinate()), 0.01);
	}

	@Test
	void segmentsAreKeptByTheirNearestPointNotTheirEnds() {
		// A 2 km east-west segment; the point lies 100 m north of its middle, 1 km from either end.
		LatLongCoordinate west = new LatLongCoordinate(-37.8, 144.9);
		// east starts as a copy of west and later takes p's coordinate after p has moved 2 km
		// east.
		LatLongCoordinate east = new LatLongCoordinate(west.latitude, west.longitude);
		GCNetworkPoint p = new GCNetworkPoint();
		p.getCoordinate().setFrom(west);
		p.moveTo(ChannelDirEnum.e, 2000);
		east.setFrom(p.getCoordinate());
		// p is reset to west, then moved 1 km east and 100 m north to lie off the segment's
		// middle.
		p.getCoordinate().setFrom(west);
		p.moveTo(ChannelDirEnum.e, 1000);
		p.moveTo(ChannelDirEnum.n, 100);

		GCNetworkSegmentList near = new GCNetworkSegmentList();
		GCNetworkSegment s = new GCNetworkSegment(7);
		s.setPoints(west, east);
		near.add(s);
		// Within 110 m, the segment is kept and the same list object is returned. Its ends are 1
		// km away, so only the 100 m nearest-point distance can keep it.
		assertSame(near, ComputeNearestDistanceTo.filterWithin(near, p.getCoordinate(), 110));
		assertEquals(List.of(s), near);
		// At 90 m the 100 m distance is too far, so the segment is dropped.
		assertTrue(ComputeNearestDistanceTo.filterWithin(near, p.getCoordinate(), 90).isEmpty());
	}
}
