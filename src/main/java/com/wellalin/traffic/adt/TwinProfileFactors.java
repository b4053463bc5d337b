/*
 * Holds the factor set handed out by the twin profile estimator: one seasonal factor per month,
 * one daily factor per day of the week and a growth factor series, each constructed with 1d. It
 * also carries an optional annual growth profile and a source station id. setMonthlyDaily fills
 * the seasonal and daily factors from a single profile, and getSeasonalDaily reads one of each
 * back for a given timestamp.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactor;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficFactorsVehClass;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Seasonal, daily and annual growth factors used by the twin profile estimator.
 */
public class TwinProfileFactors implements TrafficFactorSet {

    private int stationSource;

    public TwinProfileFactors() throws Exception {
    }

    public void setStationSource(int siteid) {
        this.stationSource = siteid;
    }

    public int getStationSource() {
        return stationSource;
    }
    /**
     * Vehicle class factor set; null when no class factors are available.
     */
    private TrafficFactorSet ccf = null;

    @Override
    public boolean hasClassFactors() {
        return ccf != null;
    }
    private TrafficFactor seasonalFactors = new TrafficFactor(12, 1d);
    private TrafficFactor dailyFactors = new TrafficFactor(7, 1d);
    private TrafficFactor growthFactors = new TrafficFactor(20, 1d);
    private EstimationProfile annualGrowthFactor;

    @Override
    public boolean hasTimeFactors() {
        // seasonalFactors is assigned once at construction and never replaced here, so this
        // reports true.
        return (seasonalFactors != null);
    }

    public EstimationProfile getMonthlyDaily() {
        return null;
    }

    /**
     * Values 0-11 of the profile are the monthly factors, 12-18 the daily ones.
     */
    public void setMonthlyDaily(EstimationProfile profile, TrafficFactor.TrafficFactorOrigin origin) {
        for (int month = 0; month < 12; month++) {
            seasonalFactors.setValue(month, profile.getValue(month));
        }
        for (int day = 0; day < 7; day++) {
            // Day index 2, for example, reads profile value 14.
            dailyFactors.setValue(day, profile.getValue(day + 12));
        }
    }

    public void setAnnual(EstimationProfile value) {
        this.annualGrowthFactor = value;
    }

    @Override
    public boolean hasAnnualGrowthFactor() {
        // Tracks only the profile given to setAnnual. getAnnualGrowthFactors returns the separate
        // growthFactors series, which exists either way.
        return annualGrowthFactor != null;
    }

    public EstimationProfile getAnnual() {
        return annualGrowthFactor;
    }

    @Override
    public TrafficFactor getSeasonalFactors() {
        return seasonalFactors;
    }

    @Override
    public TrafficFactor getDailyFactors() {
        return dailyFactors;
    }

    /**
     * Returns an array of two elements: monthly and then daily factors.
     */
    @Override
    public double[] getSeasonalDaily(long date) {
        // Calendar.MONTH is 0 for January, which matches the seasonal index. Calendar.DAY_OF_WEEK
        // runs from 1 (Sunday) to 7 (Saturday), so dow - 1 puts Sunday at daily index 0, and a
        // Wednesday (4) reads index 3.
        GregorianCalendar gc = TimeUtils.newCalendar(date);
        int month = gc.get(Calendar.MONTH);
        int dow = gc.get(Calendar.DAY_OF_WEEK);
        return new double[]{seasonalFactors.getValue(month), dailyFactors.getValue(dow - 1)};
    }

    @Override
    public TrafficFactorsVehClass getClassFactors(int rfc, int month) {
        return ccf.getClassFactors(rfc, month);
    }

    @Override
    public TrafficFactor getAnnualGrowthFactors() {
        return growthFactors;
    }
}
