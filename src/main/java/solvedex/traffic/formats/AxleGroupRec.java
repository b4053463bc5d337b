package solvedex.traffic.formats;

/**
 * A group of neighbouring axles of a vehicle that share its load, such as a tandem, given by the
 * positions of its first and last axle (from 0).
 */
public class AxleGroupRec {

	/**
	 * The kinds of axle group, coded by axles, steering and tyres: the hundreds are the number of
	 * axles, the tens the tyres per wheel end and the units 0 for steering.
	 */
	public enum AGRecType {
		UNKNOWN(-1),
		SINGLE_STEER(110),
		SINGLE_DUAL(121),
		/**
		 * For example, 221 is 2 axles, 2 tyres per wheel end and a units digit of 1, so not
		 * steering.
		 */
		TANDEM_DUAL(221),
		TRI_DUAL(321);

		public final int code;

		private AGRecType(int code) {
			this.code = code;
		}

		/** @return the kind with the code, UNKNOWN for another code */
		public static AGRecType fromCode(int code) {
			for (AGRecType t : values()) {
				if (t.code == code) {
					return t;
				}
			}
			// UNKNOWN's own code -1 also ends here or matches UNKNOWN; either way the result is
			// UNKNOWN.
			return UNKNOWN;
		}
	}

	/** position of the first axle of the group, from 0 */
	public final int firstAxle;
	/** position of the last axle of the group */
	public final int lastAxle;
	/**
	 * UNKNOWN until setAxleGroupType is called.
	 */
	public AGRecType type = AGRecType.UNKNOWN;
	/** load on the group in kg */
	private double massKg;

	public AxleGroupRec(int firstAxle, int lastAxle) {
		this.firstAxle = firstAxle;
		this.lastAxle = lastAxle;
	}

	/** @return the number of axles in the group */
	public int naxles() {
		// Both ends are inclusive, so axles 1 to 2 give 2.
		return lastAxle - firstAxle + 1;
	}

	/** Sets the kind from its code, see {@link AGRecType}. */
	public void setAxleGroupType(int code) {
		type = AGRecType.fromCode(code);
	}

	/** @return the load on the group in kg */
	public double massKg() {
		return massKg;
	}

	public void setMassKg(double value) {
		massKg = value;
	}
}
