/*
 * Holds in and out counts of vehicles, tallies and other objects for a filter; add sums another
 * summary into this one field by field and leaves the other unchanged.
 */
package com.wellalin.traffic.filters;

public class FilterSummary {

    public int numberVehiclesIn;
    public int numberVehiclesOut;
    public int numberTalliesIn;
    public int numberTalliesOut;
    public int numberOtherIn;
    public int numberOtherOut;

    public void add(FilterSummary other) {
        this.numberVehiclesIn  += other.numberVehiclesIn;
        this.numberVehiclesOut += other.numberVehiclesOut;
        this.numberTalliesIn   += other.numberTalliesIn;
        this.numberTalliesOut  += other.numberTalliesOut;
        this.numberOtherIn     += other.numberOtherIn;
        this.numberOtherOut    += other.numberOtherOut;
    }
}
