package solvedex.traffic.network.math;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.CoordinateObjectComputation;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkSegment;

/**
 * Bearings and the compass direction of segments, and moving positions in a direction.
 */
public final class ComputeGradient {

	/** mean earth radius in meters */
	static final double EARTH_RADIUS_M = 6371008.8;

	private ComputeGradient() {
	}

	/**
	 * @return the compass direction from the first to the last vertex of the segment, or from its
	 *         origin to its destination when it has no vertices; undefined when they coincide or
	 *         are not set
	 */
	public static ChannelDirEnum computeDir(GCNetworkSegment segment) {
		LatLongCoordinate first = null;
		LatLongCoordinate last = null;
		// Vertices decide the direction when there are any. Origin and destination are the
		// fallback only for a segment without vertices.
		for (LatLongCoordinate c : segment) {
			if (first == null) {
				first = c;
			}
			last = c;
		}
		if (first == null) {
			first = segment.getOrigin().getCoordinate();
			last = segment.getDestination().getCoordinate();
		}
		// Coinciding or unset ends have no bearing. The inverse formula would return 0 for
		// coinciding points, which would read as north.
		if (!first.isSet() || !last.isSet()
				|| (first.latitude == last.latitude && first.longitude == last.longitude)) {
			return ChannelDirEnum.undefined;
		}
		return toDir(getBearing(first, last));
	}

	/**
	 * @return the initial azimuth of the geodesic on the WGS84 ellipsoid from p1 to p2, in degrees
	 *         0 (north) to 360, clockwise
	 */
	public static double getBearing(LatLongCoordinate p1, LatLongCoordinate p2) {
		return ComputeLength.inverse(p1, p2)[1];
	}

	/**
	 * @return the initial bearing of the great circle from p1 to p2 on a sphere, in degrees 0
	 *         (north) to 360, clockwise
	 */
	static double getGreatCircleBearing(LatLongCoordinate p1, LatLongCoordinate p2) {
		double lat1 = Math.toRadians(p1.latitude);
		double lat2 = Math.toRadians(p2.latitude);
		double dLng = Math.toRadians(p2.longitude - p1.longitude);
		double y = Math.sin(dLng) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
		// atan2 gives -180 to 180. Adding 360 and taking the remainder moves western bearings into
		// 180 to 360, e.g. -90 becomes 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
	}

	/**
	 * @return the nearest of the eight compass directions to the bearing, e.g. 100 degrees gives
	 *         east
	 */
	public static ChannelDirEnum toDir(double bearingDegrees) {
		// Each direction covers 45 degrees centred on its bearing, e.g. 22.4 gives step 0 and 22.6
		// gives step 1. Step 8, from 337.5 degrees, wraps to 0 through floorMod, so it shares
		// north's code 1.
		int step = (int) Math.round(bearingDegrees / 45.0);
		return ChannelDirEnum.fromCode(Math.floorMod(step, 8) + 1);
	}

	/**
	 * Moves the coordinate the distance along the geodesic of the WGS84 ellipsoid that leaves it
	 * in the direction (Vincenty's direct formula). An undefined direction or an unset coordinate
	 * leaves it where it is.
	 */
	public static void move(LatLongCoordinate c, ChannelDirEnum dir, double meters) {
		if (dir == ChannelDirEnum.undefined || !c.isSet()) {
			return;
		}
		final double a = ComputeLength.A, b = ComputeLength.B, f = ComputeLength.F;
		double alpha1 = Math.toRadians(dir.getAngle().toDegrees());
		double sinAlpha1 = Math.sin(alpha1), cosAlpha1 = Math.cos(alpha1);
		double tanU1 = (1 - f) * Math.tan(Math.toRadians(c.latitude));
		double cosU1 = 1 / Math.sqrt(1 + tanU1 * tanU1), sinU1 = tanU1 * cosU1;
		double sigma1 = Math.atan2(tanU1, cosAlpha1);
		double sinAlpha = cosU1 * sinAlpha1;
		double cosSqAlpha = 1 - sinAlpha * sinAlpha;
		double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
		double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));

		// First estimate: the distance as an arc on the auxiliary sphere, before the correction
		// deltaSigma.
		double sigma = meters / (b * A);
		double sinSigma, cosSigma, cos2SigmaM;
		// Repeats until sigma changes by less than 1e-12 radians. After 200 rounds it stops anyway
		// and keeps the last sigma.
		for (int i = 0; ; i++) {
			cos2SigmaM = Math.cos(2 * sigma1 + sigma);
			sinSigma = Math.sin(sigma);
			cosSigma = Math.cos(sigma);
			double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
					- B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
			double sigmaP = sigma;
			sigma = meters / (b * A) + deltaSigma;
			if (Math.abs(sigma - sigmaP) < 1e-12 || i == 200) {
				break;
			}
		}
		// Recomputed because the loop's values belong to the sigma from before its last update.
		cos2SigmaM = Math.cos(2 * sigma1 + sigma);
		sinSigma = Math.sin(sigma);
		cosSigma = Math.cos(sigma);
		double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
		double lat2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
				(1 - f) * Math.sqrt(sinAlpha * sinAlpha + tmp * tmp));
		double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
		double C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
		double L = lambda - (1 - C) * f * sinAlpha
				* (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		double lng2 = Math.toRadians(c.longitude) + L;
		// Longitude is normalised to -180..180.
		c.setLatLng(Math.toDegrees(lat2), (Math.toDegrees(lng2) + 540.0) % 360.0 - 180.0);
	}

	/**
	 * @return the angle in radians between the two points, seen from the earth's center
	 */
	static double getAngularDistance(LatLongCoordinate p1, LatLongCoordinate p2) {
		// Spherical, with the mean radius. It serves the fallbacks and the arc tests, not the
		// ellipsoidal lengths.
		return CoordinateObjectComputation.getGreatCircleDistance(p1, p2) / EARTH_RADIUS_M;
	}
}
