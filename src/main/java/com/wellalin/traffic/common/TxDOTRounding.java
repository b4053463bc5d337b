/*
 * Sets up the TXDOT rounding type with four class breaks registered through addBreak.
 */
package com.wellalin.traffic.common;

class TxDOTRounding extends _ClassBreakRounding{
	public TxDOTRounding() {
		super(DataFormatting.RoundingTypes.TXDOT_ROUNDING,4);
		addBreak(0,1000,10);
		addBreak(1,2000,50);
		addBreak(2,20000,100);
		addBreak(3,Integer.MAX_VALUE,100);
	}
}
