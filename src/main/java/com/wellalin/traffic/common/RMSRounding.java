/*
 * Builds RMS_ROUNDING from three breaks at 1000, 100000 and Integer.MAX_VALUE, paired with 10, 100
 * and 1000.
 */
package com.wellalin.traffic.common;

class RMSRounding extends _ClassBreakRounding {
    public RMSRounding() {
        super(DataFormatting.RoundingTypes.RMS_ROUNDING, 4);
        addBreak(0, 1000, 10);
        addBreak(1, 100000, 100);
        addBreak(2, Integer.MAX_VALUE, 1000);
    }
}
