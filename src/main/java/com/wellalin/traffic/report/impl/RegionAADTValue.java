/*
 * Accumulates, per road functional class, two years of AADT totals, lane totals and station counts
 * for one region, plus the growth between the years. Stations are fed in one at a time through
 * addStationAADT or addCappedGrowth. Both index rfcData by road class, so that value must lie in 0
 * to RFC_COUNT-1. The getters turn the running sums into per-class averages, and a class with no
 * contributing stations reads zero.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TrafficMath;

/**
 * A summary value object to hold up to 2 years of AADT data along with the growth between the two.
 *
 */
class RegionAADTValue
{
    public String  region;
    public final String regionDesc;

    public final _BlanketCountReport.GrowthDataForRFC[] rfcData; // array index is RFC

    /**
     * Builds a new array on each call, holding the current station count of each class as it
     * stands at that moment.
     */
    public int[] currentNumberOfStationsIncluded() {
        int[] result = new int[rfcData.length];
        for(int rfc = 0; rfc < rfcData.length; rfc++){
           result[rfc] = rfcData[rfc].currentStationCount;
        }
        return result;
    }

    public int currentNumberOfStationsRejected = 0;

    public int[] previousNumberOfStationsIncluded() {
        int[] result = new int[rfcData.length];
        for(int rfc = 0; rfc < rfcData.length; rfc++){
           result[rfc] = rfcData[rfc].previousStationCount;
        }
        return result;
    }

    public int previousNumberOfStationsRejected = 0;


    /**
     * Holds the cap used by capGrowth. It is Double.MAX_VALUE when the constructor got zero, so no
     * finite growth is clipped.
     */
    private double maxGrowthAllowed;

    public RegionAADTValue(String region, String desc, double maxGrowth, int RFC_COUNT)
    {
        this.region = region;
        this.regionDesc = desc;
        this.rfcData = new _BlanketCountReport.GrowthDataForRFC[RFC_COUNT];
        for(int rfc = 0; rfc < RFC_COUNT; rfc++){
           rfcData[rfc] = new _BlanketCountReport.GrowthDataForRFC(rfc);
        }

        // a max growth of zero means growth is not capped
        if (maxGrowth == 0.0)
            maxGrowthAllowed = Double.MAX_VALUE;
        else
            maxGrowthAllowed = maxGrowth;
    }

    /**
     * An AADT of zero or less counts as missing and increments the matching region-wide rejected
     * counter instead. The class stores the capped growth but returns the raw value, or null when
     * either year is missing. For example, with a cap of 0.2, a raw growth of 0.35 is returned as
     * 0.35 but added as 0.2.
     */
    public Double addStationAADT(int roadClass, double currentAADT, double lastAADT, int yearDiff, int currentNumberOfLanesAtThisStation, int lastNumberOfLanesAtThisStation)
    {
        Double growthValue = null;

        // save current AADT if there is a value
        if (currentAADT > 0.0) {
            rfcData[roadClass].currentAADT += currentAADT;
            rfcData[roadClass].currentLaneCount += currentNumberOfLanesAtThisStation;
            rfcData[roadClass].currentStationCount ++;
        }
        else {
            this.currentNumberOfStationsRejected ++;
        }

        if (lastAADT > 0.0) {
            rfcData[roadClass].previousAADT += lastAADT;
            rfcData[roadClass].previousLaneCount += lastNumberOfLanesAtThisStation;
            rfcData[roadClass].previousStationCount ++;
        }
        else {
            this.previousNumberOfStationsRejected ++;
        }

        // growth is only computed when both AADT values are present
        if ((currentAADT > 0.0) && (lastAADT > 0.0)) {
            growthValue = TrafficMath.calculateGrowth(currentAADT, yearDiff, lastAADT, 0);

            rfcData[roadClass].addGrowth(capGrowth(growthValue));
        }

        return growthValue;

    } // addStationAADT

    /**
     * Records a growth worked out elsewhere, capped the same way. It counts the station as current
     * without adding to the AADT or lane sums.
     */
    public void addCappedGrowth(int roadClass, double uncappedGrowthValue) {

        rfcData[roadClass].addGrowth(capGrowth(uncappedGrowthValue));
        rfcData[roadClass].currentStationCount ++;

    } // addCappedGrowth

    /**
     * Clamps to plus or minus the cap and keeps the sign, so with a cap of 0.2 a value of -0.5
     * becomes -0.2. NaN fails the first test, because every comparison with NaN is false, and the
     * next test turns it into 0.0.
     */
    private double capGrowth(double growthValue) {

        if (Math.abs(growthValue) > maxGrowthAllowed)
            return (growthValue > 0.0 ? maxGrowthAllowed : -maxGrowthAllowed);

        if (Double.isNaN(growthValue)) return 0.0;

        return growthValue;

    } // capGrowth

    public double[] getCurrentAverageAADT(){
        double[] result = new double[rfcData.length];
        for(int i = 0; i < rfcData.length; i++){
            if (rfcData[i].currentStationCount > 0) {
                result[i] = rfcData[i].getCurrentAverageAADT();
            }
        }
        return result;
    }

    public double[] getPreviousAverageAADT(){
        double[] result = new double[rfcData.length];
        for(int i = 0; i < result.length; i++){
           if (rfcData[i].previousStationCount > 0) {
               result[i] = rfcData[i].getPreviousAverageAADT();
           }
        }
        return result;
    }
    public double[] getAverageGrowth(){
        double[] result = new double[rfcData.length];
        for(int i = 0; i < result.length; i++){
           // Growth averages use their own station tally, because growth needs both years present.
           if (rfcData[i].stationsUsedForGrowth > 0) {
               result[i] = rfcData[i].getAverageGrowth();
           }
        }

        return result;
    }

    @Override
    public String toString() {
        return this.regionDesc;
    }

} // RegionAADTValue
