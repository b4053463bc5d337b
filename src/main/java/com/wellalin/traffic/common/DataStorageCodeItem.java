package com.wellalin.traffic.common;

/**
 * The kinds of data a station holds, each written as one letter of its
 * {@link DataStorageCode}.
 */
public enum DataStorageCodeItem implements NameDescriptionInterface {

	/** Data are stored as axle counts rather than vehicles. */
	A("Axle counts"),
	/** Volume (counting) data. */
	V("Volume"),
	/** Vehicle classification data. */
	C("Classification"),
	/** Weigh-in-motion data. */
	W("Weigh-in-motion"),
	/** Speed data. */
	S("Speed");

	private final String description;

	private DataStorageCodeItem(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		// The letter is the id and is written into the code. The ordinal sets its place in the
		// code and its bit.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @return true if the station holds data of this kind
	 */
	public boolean isSet(TrafficMonitoringStation station) {
		// Each new constant needs a case of its own, because any constant without one falls to the
		// speed check.
		switch (this) {
		case A: return station.isDataStorageAxleCounts();
		case V: return station.isVolumeStation();
		case C: return station.isClassStation();
		case W: return station.isWIMStation();
		default: return station.isSpeedStation();
		}
	}
}
