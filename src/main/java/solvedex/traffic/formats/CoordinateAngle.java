package solvedex.traffic.formats;

/**
 * An angle in the horizontal plane, measured clockwise in degrees, as compass bearings are.
 */
public final class CoordinateAngle {

	private final double degrees;

	public CoordinateAngle(double degrees) {
		this.degrees = degrees;
	}

	public double toDegrees() {
		return degrees;
	}

	/**
	 * @return the angle as a part of a full turn, e.g. 90 degrees gives 0.25
	 */
	public double toFraction() {
		return degrees / 360.0;
	}

	/**
	 * @return the turn from this angle to the other, between -180 (exclusive) and 180 degrees;
	 *         e.g. from 350 to 10 is 20, from 10 to 350 is -20
	 */
	public CoordinateAngle getDifference(CoordinateAngle other) {
		// Java's % keeps the sign of the dividend, so the result lies between -360 and 360 and
		// both adjustments are needed. e.g. 10 to 350 gives 340, then -20.
		double result = (other.degrees - degrees) % 360.0;
		if (result > 180.0) {
			result -= 360.0;
		} else if (result <= -180.0) {
			result += 360.0;
		}
		return new CoordinateAngle(result);
	}

	@Override
	public String toString() {
		return degrees + "\u00B0";
	}
}
