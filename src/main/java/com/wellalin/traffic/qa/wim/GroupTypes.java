package com.wellalin.traffic.qa.wim;

/**
 * The axle group types whose mass spectra are checked in the monthly WIM quality control, by
 * number of axles, with the range of group masses (kg) that counts as plausible.
 */
public enum GroupTypes {

	/** Single axle with single tyres: the steer axle. */
	sast(1, 2000, 9000, "Single axle (steer)"),
	/** Tandem axle group. */
	tandem(2, 3000, 22000, "Tandem axle group"),
	/** Tri-axle group. */
	tridem(3, 4000, 27000, "Tri-axle group"),
	/** Quad-axle group. */
	quad(4, 5000, 32000, "Quad-axle group");

	/** Number of axles of the group; also the id of the group type in the mass reports. */
	public final int naxles;

	/**
	 * The lowest plausible group mass, in kg; the minimum rises by 1000 kg for each added axle.
	 */
	public final int minmass_kg;

	/**
	 * The highest plausible group mass, in kg.
	 */
	public final int maxmass_kg;

	private final String description;

	private GroupTypes(int naxles, int minmass_kg, int maxmass_kg, String description) {
		this.naxles = naxles;
		this.minmass_kg = minmass_kg;
		this.maxmass_kg = maxmass_kg;
		this.description = description;
	}

	/**
	 * @return the names of the group types, in order
	 */
	public static String[] getIDs() {
		// values() returns a fresh array in declaration order, sast first, so naxles ascends with
		// the index.
		GroupTypes[] values = values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].name();
		}
		return result;
	}

	/**
	 * @return the descriptions of the group types, in order
	 */
	public static String[] getDescriptions() {
		GroupTypes[] values = values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// The same index as in getIDs gives the same group type.
			result[i] = values[i].description;
		}
		return result;
	}
}
