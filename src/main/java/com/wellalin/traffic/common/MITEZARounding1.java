/*
 * Sets up the MITEZA_ROUNDING1 scheme as four class breaks, the last open-ended at
 * Integer.MAX_VALUE.
 */
package com.wellalin.traffic.common;

class MITEZARounding1 extends _ClassBreakRounding {

	public MITEZARounding1() {
		super(DataFormatting.RoundingTypes.MITEZA_ROUNDING1, 4);
		addBreak(0, 100, 10);
		addBreak(1, 1000, 50);
		addBreak(2, 10000, 100);
		addBreak(3, Integer.MAX_VALUE, 100);
	}
}
