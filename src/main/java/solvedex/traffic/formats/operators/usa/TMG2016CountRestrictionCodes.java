package solvedex.traffic.formats.operators.usa;

/**
 * The "Restrictions" column of the Traffic Monitoring Guide volume and classification records.
 * The 2013/2016 layouts code 0 to 3; the 2001 layout knows only 0 (no restrictions) and 1
 * (restricted), so every restriction is written there as 1.
 */
public enum TMG2016CountRestrictionCodes {
	/** 0: no restrictions */
	ok('0', '0'),
	/** 1: construction or other activity affected traffic flow */
	construction('1', '1'),
	/** 2: traffic counting device problem */
	counting_problem('1', '2'),
	/** 3: weather or other natural event impacted traffic */
	weather('1', '3');

	private final char value2001;
	private final char value2013;

	private TMG2016CountRestrictionCodes(char value2001, char value2013) {
		this.value2001 = value2001;
		this.value2013 = value2013;
	}

	public char get2001Value() {
		return value2001;
	}

	public char get2013Value() {
		return value2013;
	}

	/**
	 * @throws IllegalArgumentException for a code outside 0 and 1
	 */
	public static TMG2016CountRestrictionCodes getTMG2001(int code) {
		switch (code) {
		case 0:
			return ok;
		case 1:
			// The 2001 layout writes 1 for every restriction, so 1 cannot tell them apart; it
			// reads back as construction, the first code written as 1.
			return construction;
		default:
			throw new IllegalArgumentException("TMG 2001 restriction code " + code);
		}
	}

	/**
	 * @throws IllegalArgumentException for a code outside 0 to 3
	 */
	public static TMG2016CountRestrictionCodes getTMG2013(int code) {
		for (TMG2016CountRestrictionCodes c : values()) {
			// Subtracting '0' turns the digit into its number: '2' - '0' is 2, so code 2 finds
			// counting_problem.
			if (c.value2013 - '0' == code) {
				return c;
			}
		}
		throw new IllegalArgumentException("TMG 2013 restriction code " + code);
	}
}
