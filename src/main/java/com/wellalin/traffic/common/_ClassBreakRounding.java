package com.wellalin.traffic.common;

/**
 * Rounds a value to the step of the first class whose break exceeds the measure.
 */
abstract class _ClassBreakRounding extends SmartRounding {

    public _ClassBreakRounding(DataFormatting.RoundingTypes rt, int numberOfBreaks) {
        super(rt);
        breaks = new int[numberOfBreaks];
        round = new int[numberOfBreaks];
    }

    /**
     * add a class break
     *
     * @param index class (index into breaks and roundings)
     * @param breakValue upper limit (exclusive) of class
     * @param roundValue the value to which values in this class are rounded
     */
    protected void addBreak(int index, int breakValue, int roundValue) {
        breaks[index] = breakValue;
        round[index] = roundValue;
    }
    
    private int[] breaks;
    private int[] round;

    @Override
    public long _roundLong(double measure, double value) {
        // The last step is the fallback, so the last break value is never compared.
        double x = round[breaks.length - 1];
        for (int i = 0; i < breaks.length - 1; i++) {
            if (measure < breaks[i]) {
                x = round[i];
                break;
            }
        }
        // Value divided by the step, rounded, then scaled back, e.g. 1234 with a step of 50 gives
        // 1250.
        return Math.round(Math.round(value / x) * x);
    }
}
