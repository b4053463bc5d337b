/*
 * Compares the two lanes' monthly volumes in each of the station's directions and flags a
 * direction whose passing lane carries more than the configured multiple of the curb lane.
 */
package com.wellalin.traffic.qa.atr.monthly;

import com.wellalin.traffic.qa.QCBenchmarks;

import java.util.List;

public class Ratio_Lane2_Lane1 extends MonthlyQCRuleExec {

    @Override
    public void execute(MonthlyQCRuleBenchmarks monthlyBenchmarks, QCBenchmarks benchmarks, StandardMonthlyQualityMetrics currentYear, StandardMonthlyQualityMetrics previousYear, MonthlyQCRuleError result) {

        for (Integer dir: currentYear.getStation().directions()){
            double maxratio = monthlyBenchmarks.getMaxRatioForDirection(dir);
            // A maximum ratio of zero or less turns the check off for that direction.
            if (!ruleIsOn(maxratio))
                continue;
            List<StandardMonthlyQualityMetrics.LocationMonthlyQualityMetrics> lanesInDir = currentYear.getDirection(dir);
            // Only directions with exactly two lanes are checked; the first lane is taken as the
            // curb lane and the second as passing.
            if (lanesInDir.size() == 2) {
                int curbLaneCount = lanesInDir.get(0).getTotalVolume();
                int passingLaneCount = lanesInDir.get(1).getTotalVolume();
                // A curb lane with zero volume and a busy passing lane is flagged without
                // dividing. If both are zero, 0/0.0 is NaN, NaN > maxratio is false, and nothing
                // is recorded.
                if (curbLaneCount == 0 && passingLaneCount > 0) {
                    result.addError("Direction " + dir + "; Curb lane= " + curbLaneCount + "; Passing lane= " + passingLaneCount, dir);
                } else {
                    // Example: curb 1000 and passing 2100 give 2.1, which exceeds a default
                    // maximum of 2.0; the error is keyed by direction code.
                    double ratio = passingLaneCount / (double) curbLaneCount;
                    if (ratio > maxratio) {
                        result.addError("Direction " + dir + "; Curb lane= " + curbLaneCount + "; Passing lane= " + passingLaneCount, dir);
                    }
                }
            }
        }
    }
    public boolean ruleIsOn(double value) {
        return value > 0;
    }
}
