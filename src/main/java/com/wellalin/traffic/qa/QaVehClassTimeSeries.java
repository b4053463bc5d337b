/*
 * Holds a time series of histograms over a range of vehicle classes and gives, for each time step,
 * the ratio of the first category count to the last, as well as the largest such ratio.
 */
package com.wellalin.traffic.qa;

import com.ixnovia.math.Histogram;
import com.ixnovia.math.TimeSeries;

/**
 * Time series of Histogram objects pertaining to ratios.
 *
 */

public class QaVehClassTimeSeries extends TimeSeries {

    private int m_Class1 = 0;
    private int m_Class2 = 0;

    public QaVehClassTimeSeries(final long start, final long end, final int days, final int class_start, final int class_end) throws Exception {
        super(start, end, days, class_start, 2, 1.0);

        m_Class1 = class_start;
        m_Class2 = class_end;
    }

    public Histogram getMixAt(int value) {
        return getCategory(value);
    }

    public int getClassStart() {
        return m_Class1;
    }

    public int getClassEnd() {
        return m_Class2;
    }

    public double getRatioFirstLast(int index) {
        final Histogram h = getMixAt(index);
        final double d1 = h.getCategory(0).getNumber();
        final double d2 = h.getCategory(h.size() - 1).getNumber();
        // Floating-point division: a last count of zero gives infinity, or NaN when both counts
        // are zero.
        return d1 / d2;

    }

    public double getMaxRatioFirstLast() {
        // Starts at 0, and a NaN ratio never compares greater, so it is passed over.
        double result = 0;
        for (int i = 0; i < size(); i++) {
            if (getRatioFirstLast(i) > result) {
                result = getRatioFirstLast(i);
            }
        }
        return result;
    }

}
