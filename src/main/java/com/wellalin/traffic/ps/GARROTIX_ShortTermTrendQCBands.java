/*
 * Gives the parent band set four volume thresholds, two identical five-value fraction arrays (one
 * more value than thresholds), and a title and description.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.qa.ShortTermGrowthWarningBandSet;

class GARROTIX_ShortTermTrendQCBands extends ShortTermGrowthWarningBandSet
    {
    public GARROTIX_ShortTermTrendQCBands()
        {
        super(new int[] { 1000, 4000, 10000, 20000 }, new double[] { 0.3, 0.18, 0.15, 0.13, 0.1 }, new double[] { 0.3, 0.18, 0.15, 0.13, 0.1 });
        super.setDescriptions("GARROTIX AADT Trend Rule", "GARROTIX Short Term AADT Trend Rule for QC");
        }
    }
