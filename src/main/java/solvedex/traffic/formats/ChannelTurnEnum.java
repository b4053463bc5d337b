package solvedex.traffic.formats;

/**
 * A turn at an intersection, coded by its angle clockwise from straight ahead in 45 degree steps:
 * 0 through, 2 right, 4 U-turn, 6 left, and the bear and hard turns in between. The constants are
 * declared in code order.
 */
public enum ChannelTurnEnum {
	/**
	 * The code is the ordinal, so reordering these constants changes every code, angle and
	 * computed turn.
	 */
	through,
	bearright,
	right,
	hardright,
	uturn,
	hardleft,
	left,
	bearleft;

	/** @return 0 (through) to 7 (bear left) */
	public int getCode() {
		return ordinal();
	}

	/** @return the change of heading, clockwise, e.g. 90 degrees for right */
	public CoordinateAngle getAngle() {
		return new CoordinateAngle(getCode() * 45.0);
	}

	public boolean isRight() {
		return this == bearright || this == right || this == hardright;
	}

	public boolean isLeft() {
		return this == bearleft || this == left || this == hardleft;
	}

	/**
	 * @param approach the approach leg when isApproachLeg, otherwise the heading of travel into the
	 *            turn; e.g. a vehicle on the north leg travels south
	 * @return the departure direction, which is both the heading out of the turn and the leg it
	 *         leaves by; undefined for an undefined approach
	 */
	public ChannelDirEnum compute(ChannelDirEnum approach, boolean isApproachLeg) {
		// On the approach leg a vehicle travels the opposite way, e.g. approaching on leg n it
		// heads s.
		ChannelDirEnum heading = isApproachLeg ? approach.getOppositeDir() : approach;
		// The turn code counts 45 degree steps clockwise, e.g. heading s turned right (code 2)
		// gives w.
		return heading.rotate(getCode());
	}

	/**
	 * @return the turn from one heading of travel to another, e.g. from s to w is right; null
	 *         when either is undefined
	 */
	public static ChannelTurnEnum compute(ChannelDirEnum headingIn, ChannelDirEnum headingOut) {
		if (headingIn == ChannelDirEnum.undefined || headingOut == ChannelDirEnum.undefined) {
			return null;
		}
		// floorMod keeps the index in 0 to 7 when headingOut has the lower code, where % would
		// give a negative index.
		return values()[Math.floorMod(headingOut.getCode() - headingIn.getCode(), 8)];
	}
}
