/*
 * Adds vehicle counts into 24 hour-of-day slots and counts how many records fed each slot, so the
 * average is per record; for example, counts of 100 and 140 at hour 8 give 120.
 */
package com.wellalin.traffic.tagext.laf.report;

public class _CountSummary {
    public int Vehs;
    public int Hours;

    public final int hours[];
    public final int vehCount[];

    public _CountSummary() {
        vehCount = new int[24];
        hours = new int[24];
    }

    public void addHour(int intHour, int intCount) {
        Vehs += intCount;
        vehCount[intHour] += intCount;

        Hours++;
        hours[intHour]++;
    }

    /**
     * Returns 0 for an hour with no records.
     */
    public double getAvg(int hour) {
        return hours[hour] > 0 ? (double) vehCount[hour] / (double) hours[hour] : 0;
    }

    public double[] getAvg() {
        double[] d = new double[24];
        for (int k = 0; k < 24; k++) {
            d[k] = getAvg(k);
        }
        return d;
    }

}
