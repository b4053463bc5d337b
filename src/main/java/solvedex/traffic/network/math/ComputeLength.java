package solvedex.traffic.network.math;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Lengths on the WGS84 ellipsoid, by Vincenty's inverse formula, and points along lines.
 */
public final class ComputeLength {

	/** WGS84 semi-major axis in meters */
	static final double A = 6378137.0;
	/** WGS84 flattening */
	static final double F = 1 / 298.257223563;
	/** WGS84 semi-minor axis in meters */
	static final double B = A * (1 - F);

	private ComputeLength() {
	}

	/**
	 * @return the length in meters of the line through the coordinates in order; unset
	 *         coordinates are skipped
	 */
	public static double getMeters(Iterable<? extends CoordinateObject> line) {
		double result = 0;
		LatLongCoordinate last = null;
		for (CoordinateObject o : line) {
			LatLongCoordinate c = o.getCoordinate();
			// A skipped coordinate does not break the line. The length runs straight from the
			// previous set coordinate to the next.
			if (c == null || !c.isSet()) {
				continue;
			}
			if (last != null) {
				// The first set coordinate only starts the line, so fewer than two set coordinates
				// give 0.
				result += getMeters(last, c);
			}
			last = c;
		}
		return result;
	}

	/**
	 * @return the ellipsoidal distance in meters between the two coordinates; for the nearly
	 *         antipodal points where the iteration does not converge, the great circle distance
	 */
	public static double getMeters(LatLongCoordinate p1, LatLongCoordinate p2) {
		return inverse(p1, p2)[0];
	}

	/**
	 * Vincenty's inverse formula.
	 *
	 * @return the distance in meters and the initial azimuth in degrees (0 north, clockwise, 0 to
	 *         360) of the geodesic from p1 to p2; the great circle values where the iteration does
	 *         not converge
	 */
	static double[] inverse(LatLongCoordinate p1, LatLongCoordinate p2) {
		double L = Math.toRadians(p2.longitude - p1.longitude);
		double U1 = Math.atan((1 - F) * Math.tan(Math.toRadians(p1.latitude)));
		double U2 = Math.atan((1 - F) * Math.tan(Math.toRadians(p2.latitude)));
		double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
		double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

		double lambda = L;
		// For nearly antipodal points lambda can keep oscillating. After 200 rounds the spherical
		// distance and bearing are returned instead.
		for (int i = 0; i < 200; i++) {
			double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
			double sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
					+ (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
			if (sinSigma == 0) {
				// Coinciding points give distance 0 and azimuth 0.
				return new double[] { 0, 0 }; // same point
			}
			double cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
			double sigma = Math.atan2(sinSigma, cosSigma);
			double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
			double cosSqAlpha = 1 - sinAlpha * sinAlpha;
			// On the equator cosSqAlpha is 0 and the term is taken as 0.
			double cos2SigmaM = cosSqAlpha != 0 ? cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha : 0;
			double C = F / 16 * cosSqAlpha * (4 + F * (4 - 3 * cosSqAlpha));
			double lambdaP = lambda;
			lambda = L + (1 - C) * F * sinAlpha
					* (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
			// Converged. Here a and b are the series coefficients in uSq, not the axes A and B.
			if (Math.abs(lambda - lambdaP) < 1e-12) {
				double uSq = cosSqAlpha * (A * A - B * B) / (B * B);
				double a = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
				double b = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
				double deltaSigma = b * sinSigma * (cos2SigmaM + b / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
						- b / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
				double azimuth = Math.atan2(cosU2 * Math.sin(lambda), cosU1 * sinU2 - sinU1 * cosU2 * Math.cos(lambda));
				// The azimuth is moved from -180..180 into 0..360, e.g. -45 becomes 315.
				return new double[] { B * a * (sigma - deltaSigma), (Math.toDegrees(azimuth) + 360.0) % 360.0 };
			}
		}
		return new double[] { ComputeGradient.EARTH_RADIUS_M * ComputeGradient.getAngularDistance(p1, p2),
				ComputeGradient.getGreatCircleBearing(p1, p2) };
	}

	/**
	 * @param fraction of the length of the line, 0 for its start to 1 for its end
	 * @return the point at that part of the length along the line through the set coordinates,
	 *         following the great circle between vertices; unset when no coordinate is set
	 */
	public static LatLongCoordinate getPointAlong(Iterable<? extends CoordinateObject> line, double fraction) {
		List<LatLongCoordinate> vertices = new ArrayList<>();
		for (CoordinateObject o : line) {
			LatLongCoordinate c = o.getCoordinate();
			if (c != null && c.isSet()) {
				vertices.add(c);
			}
		}
		LatLongCoordinate result = new LatLongCoordinate();
		if (vertices.isEmpty()) {
			return result;
		}
		// n vertices give n-1 legs. A single vertex gives none, so both loops are skipped and that
		// vertex is returned.
		double[] legs = new double[vertices.size() - 1];
		double total = 0;
		for (int i = 0; i < legs.length; i++) {
			legs[i] = getMeters(vertices.get(i), vertices.get(i + 1));
			total += legs[i];
		}
		// The fraction is clamped to 0..1. E.g. 0.5 on legs of 100 m and 300 m gives 200 m, which
		// lies 100 m into the second leg, at fraction 1/3 of it.
		double remaining = Math.max(0, Math.min(1, fraction)) * total;
		for (int i = 0; i < legs.length; i++) {
			// Zero-length legs are passed over, so the division never has 0 as its divisor. Using
			// <= makes fraction 0 land on the first vertex.
			if (remaining <= legs[i] && legs[i] > 0) {
				return getIntermediatePoint(vertices.get(i), vertices.get(i + 1), remaining / legs[i]);
			}
			remaining -= legs[i];
		}
		// This is reached when rounding leaves a little over the last leg, or when every leg has
		// zero length. The result is a new coordinate set from the last vertex.
		result.setFrom(vertices.get(vertices.size() - 1));
		return result;
	}

	/**
	 * @return the point the fraction of the way from p1 to p2 along the great circle
	 */
	static LatLongCoordinate getIntermediatePoint(LatLongCoordinate p1, LatLongCoordinate p2, double fraction) {
		double delta = ComputeGradient.getAngularDistance(p1, p2);
		LatLongCoordinate result = new LatLongCoordinate();
		// Coinciding points would make sin(delta) zero in the divisions below.
		if (delta == 0) {
			result.setFrom(p1);
			return result;
		}
		double lat1 = Math.toRadians(p1.latitude), lng1 = Math.toRadians(p1.longitude);
		double lat2 = Math.toRadians(p2.latitude), lng2 = Math.toRadians(p2.longitude);
		// Spherical interpolation weights. Fraction 0 gives a = 1, b = 0, which is p1; fraction 1
		// gives p2.
		double a = Math.sin((1 - fraction) * delta) / Math.sin(delta);
		double b = Math.sin(fraction * delta) / Math.sin(delta);
		double x = a * Math.cos(lat1) * Math.cos(lng1) + b * Math.cos(lat2) * Math.cos(lng2);
		double y = a * Math.cos(lat1) * Math.sin(lng1) + b * Math.cos(lat2) * Math.sin(lng2);
		double z = a * Math.sin(lat1) + b * Math.sin(lat2);
		result.setLatLng(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))), Math.toDegrees(Math.atan2(y, x)));
		// Altitude is interpolated linearly, independent of the great circle.
		result.altitude = p1.altitude + fraction * (p2.altitude - p1.altitude);
		return result;
	}
}
