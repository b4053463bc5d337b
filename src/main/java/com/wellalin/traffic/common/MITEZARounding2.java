package com.wellalin.traffic.common;

class MITEZARounding2 extends _ClassBreakRounding {

	public MITEZARounding2() {
		super(DataFormatting.RoundingTypes.MITEZA_ROUNDING2, 4);
		// Same bands as the first MITEZA rounding, except values up to 10000 round in steps of 50.
		addBreak(0, 100, 10);
		addBreak(1, 1000, 50);
		addBreak(2, 10000, 50);
		addBreak(3, Integer.MAX_VALUE, 100);
	}
}
