/*
 * Supplies the thresholds that monthly rules use, read from station- or location-level QA
 * properties keyed by MonthlyQCBenchmarkParamEnum names, with a built-in default for each one.
 */
package com.wellalin.traffic.qa.atr.monthly;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class MonthlyQCRuleBenchmarks {
    private TrafficMonitoringStation stn;
    /**
     * A null station is replaced by a new TrafficMonitoringStation(0), so the getters always have
     * a station to query.
     */
    public MonthlyQCRuleBenchmarks(TrafficMonitoringStation station) {
        this.stn = station;
        if (this.stn == null)
            this.stn = new TrafficMonitoringStation(0);
    }
    /**
     * Fixed value, not read from any property.
     */
    public int getCompleteDaysOfValidCountsForMADWCalculation() {
        return 2;
    }
    /**
     * Both properties are read on every call; Compass.positiveDirection picks the north-or-east
     * value, else the south-or-west one, each defaulting to 2.0.
     */
    public double getMaxRatioForDirection(int dirCode){
        double ratioln1to2nore = stn.getQAProperty(MonthlyQCBenchmarkParamEnum.ratioln1to2nore.getId(), 2.0);
        double ratioln1to2sorw = stn.getQAProperty(MonthlyQCBenchmarkParamEnum.ratioln1to2sorw.getId(), 2.0);
        return Compass.positiveDirection(dirCode) ? ratioln1to2nore : ratioln1to2sorw;
    }
    public double getMaxPercentDifference(int locid){
        // Defaults to Double.MAX_VALUE (no upper limit). The interval rules divide this by 100 and use it as a fraction.
        return stn.getPositionById(locid).getQAProperty(MonthlyQCBenchmarkParamEnum.ratio_hour_adowh_upper.getId(), Double.MAX_VALUE);
    }
    public double getMinPercentDifference(int locid) {
        // The default -Double.MAX_VALUE means no lower limit.
        return stn.getPositionById(locid).getQAProperty(MonthlyQCBenchmarkParamEnum.ratio_hour_adowh_lower.getId(), -Double.MAX_VALUE);
    }
    public double getADT_AADWLower(int locid) {
        // The default 0.0 means no lower limit, since a negative ratio is not flagged.
        return stn.getPositionById(locid).getQAProperty(MonthlyQCBenchmarkParamEnum.ratio_adt_aadw_lower.getId(), 0.0);
    }
    public double getADT_AADWUpper(int locid) {
        return stn.getPositionById(locid).getQAProperty(MonthlyQCBenchmarkParamEnum.ratio_adt_aadw_upper.getId(), Double.MAX_VALUE);
    }

}
