/*
 * Gives the parent band set seven volume thresholds from 20 to 50000, two eight-value fraction
 * arrays, and a title and description; the second array is larger at every position except the
 * last, where both hold 0.1.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.qa.ShortTermGrowthWarningBandSet;

class IxnoRo_ShortTermTrendQCBands extends ShortTermGrowthWarningBandSet
    {
    public IxnoRo_ShortTermTrendQCBands()
        {
                super(new int[]  {  20, 50, 100, 300, 1000, 5000, 50000}, 
                        new double[] {1.0, 0.4, 0.3,0.25,0.2,0.15,0.1, 0.1}, new double[] {4, 0.5, 0.4,0.3,0.25,0.2,0.15, 0.1});
        super.setDescriptions("IxnoRo AADT Estimation", "IxnoRo Short Term Acceptable Percent Change Criteria");
        }
    }
