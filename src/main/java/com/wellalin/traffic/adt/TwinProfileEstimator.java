/*
 * Estimator whose doEstimate pulls every traffic factor profile and the station's public site
 * groups from the Wimnet service and passes them to lookupFactors. It keeps the resulting
 * TwinProfileFactors in lastFactors for callers to read afterwards, then has
 * updateHourlyProfileScales walk the measured grid. The other members are a fixed version string,
 * an empty default property set, a coverage-checker name, and private sum, average and property
 * helpers.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Properties;

/**
 * Estimator that looks up twin profile factors for a station.
 */
public class TwinProfileEstimator extends Estimator {

    /**
     * Accepted values for setToCalculate; OBTAIN_FROM_DEFAULTS is the starting choice.
     */
    public static final String OBTAIN_FROM_CALCULATION = "calculate";
    public static final String OBTAIN_FROM_CALCULATION_AND_DEFAULTS = "mixed";
    public static final String OBTAIN_FROM_DEFAULTS = "defaults";

    public TwinProfileEstimator() {
        // Seeds lastFactors so lastFactors() has something to return before any estimate; if
        // construction throws, the field stays null.
        try {
            lastFactors = new TwinProfileFactors();
        } catch (Exception ex) {
        }
    }

    @Override
    public String getVersion() {
        return "beta";
    }
    public static final String _TAG_WEEKDAYPROFILE = "normalprofile";
    public static final String _TAG_WEEKENDPROFILE = "abnormalprofile";
    public static final String _TAG_ACFPROFILE = "acfprofile";
    public static final String _TAG_DAILYPROFILE = "dailyprofile";
    public static final String _TAG_MONTHLYPROFILE = "monthlyprofile";
    public static final String _TAG_ANNUALPROFILE = "annualprofile";
    public static final String _TAG_TRUCKPROFILE = "truckprofile";
    private String obtainFrom = OBTAIN_FROM_DEFAULTS;

    private TwinProfileFactors lastFactors;

    /**
     * Stores the string as given, with no check against the OBTAIN_FROM_ constants.
     */
    public void setToCalculate(String obtainFrom) {
        this.obtainFrom = obtainFrom;
    }

    public TwinProfileFactors lastFactors() {
        return lastFactors;
    }

    @Override
    public Properties getDefaultProperties() {
        // Builds a new, empty Properties on each call, so getProperty on it returns null for every
        // name.
        return new Properties();
    }

    @Override
    public String getDefaultDataCoverageChecker() {
        return "oneweek";
    }

    @Override
    public void doEstimate(AnnualTallyGrid actualdata,
            TimeFilter existinginvalidDays,
            TrafficMonitoringStation station,
            LoggingPosition lp,
            int endYear,
            int startMonth)
            throws Exception {
        EstimationProfileList allFactorProfiles = WimnetWebHelper.getWimnetService().getPs().getPsTrafficFactors().getAll();
        SiteGroupList allFactorGroupings = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getPublicStationGroups(
                station.getId());
        // lookupHourly is passed as true, and the new factors replace whatever the previous
        // estimate left in lastFactors.
        lastFactors = lookupFactors(allFactorGroupings,
                allFactorProfiles,
                station,
                true);
        updateHourlyProfileScales(lastFactors, actualdata);
    }

    /**
     * Prediction isn't supported by this estimator; always returns null.
     */
    @Override
    public AnnualTallyGrid predict(int endYear, int startMonth,int locid)
            throws Exception {
        return null;
    }

    public static TwinProfileFactors lookupFactors(final SiteGroupList allFactorGroupings,
            final EstimationProfileList allProfiles,
            final TrafficMonitoringStation station, boolean lookupHourly)
            throws Exception {
        TwinProfileFactors factors = new TwinProfileFactors();
        String weekdayProfileName = null;
        String weekendProfileName = null;

        WimnetWebHelper.getWimnetService().getPs().getPsTrafficFactors();
        return factors;
    }

    /**
     * Walks the data for scaling the hourly profiles; currently has no effect.
     */
    private void updateHourlyProfileScales(TwinProfileFactors factors, AnnualTallyGrid result) {
        int weekdayhours = 0;
        double weekdaytotalactualvolume = 0;
        int weekendhours = 0;
        double weekendtotalactualvolume = 0;
        for (int dayofyear = 0; dayofyear < result.getDaysInYear(); dayofyear++) {
            int dayofweek = result.getDayOfWeek(dayofyear);
            int month = result.getMonth(dayofyear);
            for (int hour = 0; hour < 24; hour++) {
            }
        }
        double weekdayaveragedailyvolume = weekdaytotalactualvolume / (double) weekdayhours * 24;
        double weekendaveragedailyvolume = weekendtotalactualvolume / (double) weekendhours * 24;
    }

    /**
     * Both sum overloads return 0 for an empty array.
     */
    private static int sum(int[] value) {
        int result = 0;
        for (int i = 0; i < value.length; i++) {
            result += value[i];
        }
        return result;
    }

    private static double sum(double[] value) {
        double result = 0;
        for (int i = 0; i < value.length; i++) {
            result += value[i];
        }
        return result;
    }

    /**
     * An empty array gives 0.0 / 0, which is NaN.
     */
    private double average(double[] value) {
        return sum(value) / value.length;
    }

    /**
     * Takes the mean of each column over all rows. It needs at least one row, and every row must
     * be at least as long as the first. Integer division truncates, so a column holding 3 and 4
     * averages to 3.
     */
    private static int[] average(int[][] a) {
        int[] result = new int[a[0].length];
        for (int i = 0; i < result.length; i++) {
            int sum = 0;
            for (int j = 0; j < a.length; j++) {
                sum += a[j][i];
            }
            result[i] = sum / a.length;
        }
        return result;
    }

    private double average(int[] value) {
        return sum(value) / value.length;
    }

    /**
     * Reads a QA property, falling back to the default properties or 0.
     */
    private double getQADoubleProperty(String propName, LoggingPosition lp) {
        // With the empty defaults from getDefaultProperties, getProperty returns null and
        // Double.parseDouble(null) throws NullPointerException. The catch therefore leaves the
        // fallback at 0 before the logging position's QA property is read.
        double defaultProp = 0;
        try {
            defaultProp = Double.parseDouble(getDefaultProperties().getProperty(propName));
        } catch (Exception ex) {
        }
        return lp.getQAProperty(propName, defaultProp);
    }

    private static void assertExists(String propName, String result, TrafficMonitoringStation station)
            throws WimnetException {
        // Whitespace-only names count as absent, as well as null. The report goes through
        // ThrowWimnetException with the station's client ID, its factor year and the property
        // name, using a fresh LoggingPosition.
        if (result == null || result.trim().length() == 0) {
            LoggingPosition lp = new LoggingPosition();
            ThrowWimnetException.volumeProfileNotDefined(station.getClientID(), station.getFactorYear(), propName, lp);
        }
    }
}
