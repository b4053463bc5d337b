/*
 * Repeats the interval check for Sunday (1) and Saturday (7) only.
 */
package com.wellalin.traffic.qa.atr.monthly;

public class Interval_Weekend extends Interval_Weekday{


    @Override
    protected int[] getDOW() { return new int[] {1,7}; }

}
