package com.wellalin.traffic.common;

/**
 * One of the eight compass points, by its direction code: 1 north, 2 north east, 3 east,
 * 4 south east, 5 south, 6 south west, 7 west and 8 north west, in steps of 45 degrees
 * clockwise (the TMG direction of travel codes). Codes 1, 3, 5 and 7 are the main compass
 * points. North, north east, east and north west count as the positive directions.
 * <p>
 * There is one instance per code, so instances may be compared with ==.
 */
public final class Compass implements Comparable<Compass> {

	private static final String[] SHORT_NAMES = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	private static final String[] LONG_NAMES = { "North", "Northeast", "East", "Southeast", "South",
			"Southwest", "West", "Northwest" };

	/**
	 * POINTS[code - 1] is the point of each code, and the name arrays use the same index.
	 */
	private static final Compass[] POINTS = new Compass[8];

	static {
		for (int i = 0; i < POINTS.length; i++) {
			// Codes run from 1 and indices from 0.
			POINTS[i] = new Compass(i + 1);
		}
	}

	private final int code;

	private Compass(int code) {
		this.code = code;
	}

	/**
	 * @return the direction code, 1 (north) to 8 (north west)
	 */
	public int code() {
		return code;
	}

	/**
	 * @return the short name, e.g. "N" or "SW"
	 */
	@Override
	public String toString() {
		return SHORT_NAMES[code - 1];
	}

	/**
	 * @return true for north, north east, east and north west
	 */
	public boolean positiveDirection() {
		return positiveDirection(code);
	}

	/**
	 * @return true for the directions that are not positive: south east, south, south west, west
	 */
	public boolean negativeDirection() {
		return !positiveDirection(code);
	}

	/**
	 * @return the code of the direction turned by 180 degrees
	 */
	public int getOppositeDirection() {
		return getOppositeDirection(code);
	}

	public Compass getOppositeDirectionCompass() {
		return fromCode(getOppositeDirection());
	}

	/**
	 * @param right true to turn right (clockwise), false to turn left
	 * @return the direction after a 90 degree turn
	 */
	public Compass getTurnDirection(boolean right) {
		// Two steps of 45 degrees, e.g. north turned right is east and turned left is west.
		return rotate(this, right ? +2 : -2);
	}

	/**
	 * @return this direction if it is a positive one (north or east side), else its opposite
	 */
	public Compass rectifyN_or_E() {
		// Each code and its opposite fall on different sides (1/5, 2/6, 3/7, 8/4), so the result
		// is always north, north east, east or north west.
		return positiveDirection() ? this : getOppositeDirectionCompass();
	}

	/**
	 * Orders by direction code, north first.
	 */
	@Override
	public int compareTo(Compass o) {
		return Integer.compare(code, o.code);
	}

	public static boolean isValid(int code) {
		return code >= 1 && code <= 8;
	}

	/**
	 * @return true when the direction code is 1 to 8, which every instance has
	 */
	public boolean isValid() {
		return isValid(code);
	}

	/**
	 * @return the long name, e.g. "North" or "Southwest"
	 */
	public String toLongString() {
		return LONG_NAMES[code - 1];
	}

	/**
	 * @throws IllegalArgumentException if the code is not 1 to 8
	 */
	public static Compass fromCode(int code) throws IllegalArgumentException {
		if (!isValid(code)) {
			throw new IllegalArgumentException("Invalid compass direction code: " + code);
		}
		return POINTS[code - 1];
	}

	/**
	 * Reads a direction code ("1" to "8"), a short name ("N", "SW") with an optional "B" for bound
	 * ("NB", "SWB"), or a long name with or without separators and an optional "bound" suffix
	 * ("North", "south west", "North-East", "Eastbound"). A pair of opposite main points ("NS",
	 * "EW") reads as its first. Case is ignored.
	 *
	 * @throws IllegalArgumentException if the text is null or names no compass point
	 */
	public static Compass fromString(String text) throws IllegalArgumentException {
		if (text == null) {
			throw new IllegalArgumentException("No compass direction given");
		}
		String s = text.trim().toUpperCase().replace(" ", "").replace("-", "").replace("_", "");
		// The length must be above five so that "BOUND" alone is not cut to nothing. "Eastbound"
		// becomes "EAST".
		if (s.length() > 5 && s.endsWith("BOUND")) {
			s = s.substring(0, s.length() - 5);
		} else if ((s.length() == 2 || s.length() == 3) && s.endsWith("B")) {
			s = s.substring(0, s.length() - 1);
		}
		// A single digit is taken as a code, so "0" and "9" throw from fromCode.
		if (s.length() == 1 && Character.isDigit(s.charAt(0))) {
			return fromCode(s.charAt(0) - '0');
		}
		for (int i = 0; i < SHORT_NAMES.length; i++) {
			// Only main points, at even indices, accept a name followed by its opposite, so "NS"
			// reads as north and "SN" as south.
			if (s.equals(SHORT_NAMES[i]) || s.equals(LONG_NAMES[i].toUpperCase())
					|| (i % 2 == 0 && s.equals(SHORT_NAMES[i] + SHORT_NAMES[(i + 4) % 8]))) {
				return POINTS[i];
			}
		}
		throw new IllegalArgumentException("Not a compass direction: " + text);
	}

	/**
	 * @return the short name of the direction code
	 * @throws IllegalArgumentException if the code is not 1 to 8
	 */
	public static String toString(int code) throws IllegalArgumentException {
		return fromCode(code).toString();
	}

	/**
	 * @return the long name of the direction code, e.g. "North", or defaultValue for an invalid
	 * code
	 */
	public static String toLongString(int code, String defaultValue) {
		return isValid(code) ? LONG_NAMES[code - 1] : defaultValue;
	}

	/**
	 * @return c turned clockwise by steps45 steps of 45 degrees (anticlockwise when negative)
	 */
	public static Compass rotate(Compass c, int steps45) {
		// floorMod keeps the index within 0 to 7 for negative steps. North rotated by -1 gives
		// index 7, which is north west.
		return POINTS[Math.floorMod(c.code - 1 + steps45, 8)];
	}

	/**
	 * @return true for codes 1, 2, 3 and 8 (north, north east, east, north west)
	 */
	public static boolean positiveDirection(int code) {
		return code == 1 || code == 2 || code == 3 || code == 8;
	}

	/**
	 * @return the code turned by 180 degrees
	 * @throws IllegalArgumentException if the code is not 1 to 8
	 */
	public static int getOppositeDirection(int code) throws IllegalArgumentException {
		// Four steps of 45 degrees, e.g. 2 (north east) gives 6 (south west).
		return rotate(fromCode(code), 4).code;
	}

	/**
	 * Maps a code to a main compass point (1, 3, 5 or 7), keeping its side of the road: north
	 * west goes to north, north east to east, south east to south and south west to west.
	 *
	 * @throws IllegalArgumentException if the code is not 1 to 8
	 */
	public static int getMainCompassPoint(int code) throws IllegalArgumentException {
		// Called only so that an invalid code throws.
		fromCode(code);
		// Even codes move one step clockwise, and 8 wraps round to 1: 2 gives 3, 4 gives 5, 6
		// gives 7 and 8 gives 1.
		return (code % 2 == 1) ? code : (code % 8) + 1;
	}

	/**
	 * @return the main compass point opposite the main point of the code
	 */
	public static int getOtherMainCompassPoint(int code) throws IllegalArgumentException {
		return getOppositeDirection(getMainCompassPoint(code));
	}

	/**
	 * @return the two codes 45 degrees either side of the code, anticlockwise one first
	 */
	public static int[] getNonMainCompassPoints(int code) throws IllegalArgumentException {
		Compass c = fromCode(code);
		// E.g. code 1 gives {8, 2}, since rotating wraps past north.
		return new int[] { rotate(c, -1).code, rotate(c, +1).code };
	}

	public static Compass NORTH() {
		return POINTS[0];
	}

	public static Compass NORTH_EAST() {
		return POINTS[1];
	}

	public static Compass EAST() {
		return POINTS[2];
	}

	public static Compass SOUTH_EAST() {
		return POINTS[3];
	}

	public static Compass SOUTH() {
		return POINTS[4];
	}

	public static Compass SOUTH_WEST() {
		return POINTS[5];
	}

	public static Compass WEST() {
		return POINTS[6];
	}

	public static Compass NORTH_WEST() {
		return POINTS[7];
	}
}
