/*
 * Picks a vehicle record layout from its field count, axle count and group count.
 */
package com.wellalin.traffic.codecs.etg;

public enum VEHICLE_DATA_TYPE {
	/**
	 * <br>short count records
	 */
	SINGLE_LOOP {
		@Override
		public boolean match(int numberOfFields, int axles, int groups) {
			return (numberOfFields <= 6);
		}
	},
	LVD {
		@Override
		public boolean match(int numberOfFields, int axles, int groups) {
			return (numberOfFields == 8);
		}
	},
	PVD {
		@Override
		public boolean match(int numberOfFields, int axles, int groups) {
			return (numberOfFields == (12 + axles));
		}
	}, LPVD {
		@Override
		public boolean match(int numberOfFields, int axles, int groups) {
			// Math.max makes zero axles count the same as one.
			return (numberOfFields ==
					(12 + Math.max(0, axles - 1)));
		}
	}, BIN_WIM {
		@Override
		public boolean match(int numberOfFields, int axles, int groups) {
			return (numberOfFields == (14 + Math.max(0, axles - 1) + groups
					+ axles * 2));
		}
	}, WIM {
		@Override
		public boolean match(int numberOfFields, int axles, int groups) {
			int count = (14 + Math.max(0, axles - 1) + groups
					+ axles * 3);
			// The only rule that is a minimum, so records with extra fields still match.
			return (numberOfFields >= count);
		}
	};

	public abstract boolean match(int numberOfFields, int axles, int groups);

	/**
	 * First type whose field count matches.
	 *
	 * @param numberOfFields <br>time is not counted
	 */
	public static VEHICLE_DATA_TYPE computeType(int numberOfFields, int axles, int groups) {
		// Declaration order decides overlaps. With 0 axles, PVD and LPVD both need 12 fields and
		// PVD wins. With 2 axles and 1 group, PVD needs 14, LPVD 13, BIN_WIM 20 and WIM at least
		// 22.
		for (VEHICLE_DATA_TYPE v : values()) {
			if (v.match(numberOfFields, axles, groups)) {
				return v;
			}
		}
		// Returned when no rule fits, for example 7 fields.
		return null;
	}
}
