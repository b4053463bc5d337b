package solvedex.traffic.formats;

/**
 * The compass direction of a channel, coded as the TMG direction of travel codes: 0 undefined,
 * then 1 north to 8 north west in 45 degree steps clockwise. The constants are declared in code
 * order, so {@code values()[code]} is the constant for a code.
 */
public enum ChannelDirEnum implements IdDesc {
	/**
	 * Constant order is the code order, so inserting or reordering constants changes every code.
	 */
	undefined("Undefined", "&bull;"),
	n("North", "&uarr;"),
	ne("North East", "&#8599;"),
	e("East", "&rarr;"),
	se("South East", "&#8600;"),
	s("South", "&darr;"),
	sw("South West", "&#8601;"),
	w("West", "&larr;"),
	nw("North West", "&#8598;");

	private final String description;
	private final String html;

	private ChannelDirEnum(String description, String html) {
		this.description = description;
		this.html = html;
	}

	/** @return 0 for undefined, 1 (north) to 8 (north west) */
	public int getCode() {
		return ordinal();
	}

	/**
	 * @throws IllegalArgumentException for a code outside 0 to 8
	 */
	public static ChannelDirEnum fromCode(int code) {
		// Unlike ChannelEnd.setDir, 0 is accepted here and gives undefined.
		if (code < 0 || code >= values().length) {
			throw new IllegalArgumentException("No direction for code " + code);
		}
		return values()[code];
	}

	/**
	 * Reads a direction label in any case: a short form ("N", "SW"), a long form ("North",
	 * "South West", "northeast"), either followed by "B" or "BOUND" ("WB", "Northbound").
	 *
	 * @throws IllegalArgumentException when the label names no direction
	 */
	public static ChannelDirEnum fromLabel(String label) {
		// Spaces and hyphens are removed, e.g. "North-East bound" becomes "NORTHEAST".
		String v = label.trim().toUpperCase().replace(" ", "").replace("-", "");
		if (v.endsWith("BOUND")) {
			v = v.substring(0, v.length() - 5);
		} else if (v.length() > 1 && v.endsWith("B")) {
			v = v.substring(0, v.length() - 1);
		}
		for (ChannelDirEnum d : values()) {
			// Skipped so that the label "UNDEFINED" is rejected.
			if (d == undefined) {
				continue;
			}
			// Matches the name ("SW") or the description without spaces ("SOUTHWEST").
			if (v.equals(d.name().toUpperCase()) || v.equals(d.description.toUpperCase().replace(" ", ""))) {
				return d;
			}
		}
		throw new IllegalArgumentException("No direction for label " + label);
	}

	/** @return the name, e.g. "ne" */
	@Override
	public String getId() {
		return name();
	}

	/** @return e.g. "North East" */
	@Override
	public String getDescription() {
		return description;
	}

	/** @return an HTML arrow pointing this way */
	public String toHTML() {
		return html;
	}

	/**
	 * @return the bearing, 0 for north, 90 for east; not a number for undefined
	 */
	public CoordinateAngle getAngle() {
		if (this == undefined) {
			return new CoordinateAngle(Double.NaN);
		}
		// For example, se (code 4) gives (4 - 1) * 45 = 135.
		return new CoordinateAngle((getCode() - 1) * 45.0);
	}

	/** @return the reverse direction; undefined stays undefined */
	public ChannelDirEnum getOppositeDir() {
		// 4 steps are 180 degrees, e.g. ne (code 2) gives sw (code 6).
		return rotate(4);
	}

	/** @return true for the main compass points north, east, south and west */
	public boolean isNorthSouthOrEastWest() {
		return this == n || this == e || this == s || this == w;
	}

	/**
	 * @return the direction the given number of 45 degree steps clockwise (negative for
	 *         anti-clockwise); undefined stays undefined
	 */
	ChannelDirEnum rotate(int steps) {
		if (this == undefined) {
			return undefined;
		}
		// floorMod keeps negative steps in 0 to 7. For example, n with -1 gives index 7, which is
		// nw.
		int index = Math.floorMod(getCode() - 1 + steps, 8);
		return values()[index + 1];
	}

	/**
	 * @return the four directions a quarter turn apart, clockwise from the first; e.g. from n:
	 *         n, e, s, w
	 */
	public static ChannelDirEnum[] getClockwise(ChannelDirEnum first) {
		if (first == undefined) {
			// Rotating undefined would give undefined four times.
			throw new IllegalArgumentException("No clockwise order from an undefined direction");
		}
		return new ChannelDirEnum[] { first, first.rotate(2), first.rotate(4), first.rotate(6) };
	}
}
