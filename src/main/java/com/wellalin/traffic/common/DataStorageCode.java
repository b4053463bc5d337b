package com.wellalin.traffic.common;

import java.util.EnumSet;

/**
 * The kinds of data ({@link DataStorageCodeItem}) a station holds, written as their letters in a
 * fixed order, e.g. "VCW" for a weigh-in-motion station that also counts and classifies, or "AV"
 * for axle counts.
 */
public class DataStorageCode {

	/**
	 * An EnumSet iterates in ordinal order, so the letters always come out in the order A, V, C,
	 * W, S.
	 */
	private final EnumSet<DataStorageCodeItem> items = EnumSet.noneOf(DataStorageCodeItem.class);

	public DataStorageCode(TrafficMonitoringStation station) {
		for (DataStorageCodeItem item : DataStorageCodeItem.values()) {
			if (item.isSet(station)) {
				items.add(item);
			}
		}
	}

	private boolean has(DataStorageCodeItem item) {
		return items.contains(item);
	}

	/**
	 * @return true if the station counts volumes but neither classifies nor weighs vehicles
	 */
	public boolean isMotorizedVolumeOnly() {
		return has(DataStorageCodeItem.V) && !isMotorizedClassOrWIM();
	}

	/**
	 * @return true if the station classifies or weighs vehicles
	 */
	public boolean isMotorizedClassOrWIM() {
		return has(DataStorageCodeItem.C) || has(DataStorageCodeItem.W);
	}

	/**
	 * @return true if the station stores axle counts, yet is set up for classification or
	 * weigh-in-motion data, which axle counts cannot give
	 */
	public boolean isAxleCountButHasClassOrWIM() {
		return has(DataStorageCodeItem.A) && isMotorizedClassOrWIM();
	}

	/**
	 * @return the descriptions of the kinds of data, e.g. "Volume, Classification"
	 */
	public String getDescription() {
		StringBuilder result = new StringBuilder();
		for (DataStorageCodeItem item : items) {
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(item.getDescription());
		}
		return result.toString();
	}

	/**
	 * @return the letters of the kinds of data, e.g. "VCW"
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (DataStorageCodeItem item : items) {
			result.append(item.name());
		}
		return result.toString();
	}

	/**
	 * @return the code as a bit set: bit n is set for the item of ordinal n
	 */
	private int toInteger() {
		int result = 0;
		for (DataStorageCodeItem item : items) {
			// E.g. V and C (ordinals 1 and 2) give 6. The value depends on the order of the
			// constants.
			result |= 1 << item.ordinal();
		}
		return result;
	}

	public static String toCode(TrafficMonitoringStation station) {
		return new DataStorageCode(station).toString();
	}

	public static int toCodeAsInteger(TrafficMonitoringStation station) {
		return new DataStorageCode(station).toInteger();
	}
}
