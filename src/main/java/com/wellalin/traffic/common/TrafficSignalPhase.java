/*
 * Maps a vendor status integer to a signal phase; each phase keeps an ID, a term and mcTerm, which
 * is the given prefix joined to the term with a space, e.g. "Ph2 Green".
 */
package com.wellalin.traffic.common;

public enum TrafficSignalPhase {

	PHASE_GREEN(0, "Ph2", "Green"),
	PHASE_RED(1, "Ph1", "Red"),
	PHASE_YELLOW(2, "Ph0", "Yellow");

	public final int ID;
	public final String mcTerm;
	public final String term;

	private TrafficSignalPhase(int id, String mcPhase, String term) {
		ID = id;
		this.term = term;
		mcTerm = mcPhase + " " + term;
	}

	public static TrafficSignalPhase getPhaseFromVendorStatus(int vendorStatus) {
		switch (vendorStatus) {
		case 0:
			return PHASE_GREEN;
		case 1:
			return PHASE_RED;
		case 2:
			return PHASE_YELLOW;
		// Any status other than 0, 1 or 2 falls back to green.
		default:
			return PHASE_GREEN;
		}

	}

}
