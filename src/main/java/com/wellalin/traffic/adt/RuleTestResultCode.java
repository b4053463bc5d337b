/*
 * Records one rule-test outcome (missing hour, hour too high or too low, or too many out-of-bounds
 * hours in a day) with its corrective action, and converts it to and from a colon-separated
 * string. The factory methods place values in fixed fields for each test kind, and toString and
 * fromString must keep the same eight-field order. countNonMissingTestResults parses a day's
 * per-hour comments from an AnnualTallyGrid and counts those not recording missing data.
 */
package com.wellalin.traffic.adt;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Encapsulate a rule test result.
 * 
 */
public class RuleTestResultCode {

    public static final String TEST_MISSED = "MISS";
    public static final String TEST_OOB = "OOB";
    public static final String TEST_OOBH = "OOBH";
    public static final String TEST_OOBL = "OOBL";

    public static final String ACTION_REPLACE_HOUR = "RHOR";
    public static final String ACTION_REPLACE_DAY = "RDAY";

    /**
     * Locale.ROOT keeps '.' as the decimal separator so fromString's parseDouble reads the text
     * back; values round to three places, e.g. 1.23456 becomes 1.235.
     */
    private static DecimalFormat df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ROOT));

    public String testName;
    public int failedHour;
    public double benchmark;
    public double observation1;
    public double observation2;
    public String actionName;
    public double actionValue;
    public int actionAt;

    private RuleTestResultCode(String testName, int hour, double benchmark, double observation1, double observation2,
            String actionName, int replaceAt, double actionValue) {

        this.testName = testName;
        this.failedHour = hour;
        this.benchmark = benchmark;
        this.observation1 = observation1;
        this.observation2 = observation2;
        this.actionName = actionName;
        this.actionAt = replaceAt;
        this.actionValue = actionValue;
    }

    /**
     * Field order is test:hour:benchmark:obs1:obs2:action:at:value, so tooHigh(5, 100, 150, 110)
     * yields OOBH:5:100.000:150.000:0.000:RHOR:5:110.000.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(this.testName);
        result.append(':');
        result.append(this.failedHour);
        result.append(':');
        result.append(df.format(this.benchmark));
        result.append(':');
        result.append(df.format(this.observation1));
        result.append(':');
        result.append(df.format(this.observation2));
        result.append(':');
        result.append(this.actionName);
        result.append(':');
        result.append(this.actionAt);
        result.append(':');
        result.append(df.format(this.actionValue));
        return result.toString();
    }

    /**
     * Needs at least eight tokens; fewer makes nextToken throw, a non-numeric field makes parsing
     * throw, and tokens past the eighth are ignored.
     */
    public static RuleTestResultCode fromString(String value) throws Exception {
        StringTokenizer st = new StringTokenizer(value, ":");
        RuleTestResultCode result = new RuleTestResultCode(st.nextToken(), Integer.parseInt(st.nextToken()),
                Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
                Double.parseDouble(st.nextToken()), st.nextToken(), Integer.parseInt(st.nextToken()),
                Double.parseDouble(st.nextToken()));
        return result;
    }

    public static RuleTestResultCode tooManyOOB(int day, int maxHours, int failedHighHour, int failedLowHour) {
        // For the whole-day test, benchmark carries maxHours, the two observations carry the
        // failing high and low hour counts, and actionAt carries the day.
        return new RuleTestResultCode(TEST_OOB, 0, maxHours, failedHighHour, failedLowHour, ACTION_REPLACE_DAY, day, 0);
    }

    public static RuleTestResultCode tooHigh(int failedHour, double benchmark, double observation, double replacement) {
        return new RuleTestResultCode(TEST_OOBH, failedHour, benchmark, observation, 0, ACTION_REPLACE_HOUR,
                failedHour, replacement);
    }

    public static RuleTestResultCode tooLow(int failedHour, double benchmark, double observation, double replacement) {
        // The low observation goes in observation2, leaving observation1 for the high case.
        return new RuleTestResultCode(TEST_OOBL, failedHour, benchmark, 0, observation, ACTION_REPLACE_HOUR,
                failedHour, replacement);
    }

    public static RuleTestResultCode missingData(int day, int hour) {
        // Benchmark is set to 24 and actionAt holds the day rather than the hour.
        return new RuleTestResultCode(TEST_MISSED, hour, 24, 0, 0, ACTION_REPLACE_HOUR, day, 0);
    }

    public static int countNonMissingTestResults(AnnualTallyGrid grid, int dayofyear) {
        int result = 0;
        // Sized for the 24 hours that the loop below reads.
        String[] comments = new String[24];
        grid.getComments(dayofyear, comments);
        for (int hour = 0; hour < 24; hour++) {
            // Hours with no comment are skipped, and comments that fail to parse are not counted.
            if (comments[hour] != null) {
                try {
                    RuleTestResultCode c = RuleTestResultCode.fromString(comments[hour]);
                    if (!c.testName.equals(RuleTestResultCode.TEST_MISSED)) {
                        result++;
                    }
                } catch (Exception ex) {
                    // ignore illegal comments
                }
            }
        }
        return result;
    }

}
