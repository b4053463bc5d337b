/*
 * Sets up the SELLERIO rounding type with three class breaks, indexed 0 to 2, passed to the
 * superclass.
 */
package com.wellalin.traffic.common;

/**
 * class that impleemnts SELLERIO round rules.
 */
class SELLERIORounding extends _ClassBreakRounding {
	public SELLERIORounding(){
		super(DataFormatting.RoundingTypes.SELLERIO_ROUNDING, 3);
		this.addBreak(0, 1000, 10);
		this.addBreak(1, 10000, 100);
		this.addBreak(2, Integer.MAX_VALUE, 1000);
	}
}
