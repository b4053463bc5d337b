/*
 * Registers breaks 0 to 2 with bounds 1000, 10000 and Integer.MAX_VALUE for MDOT_ROUNDING.
 */
package com.wellalin.traffic.common;

class MDOTRounding extends _ClassBreakRounding {

	public MDOTRounding() {
		super(RoundingTypes.MDOT_ROUNDING, 3);

		this.addBreak(0, 1000, 10);
		this.addBreak(1, 10000, 100);
		this.addBreak(2, Integer.MAX_VALUE, 100);
	}

}
