/*
 * Checks each hour of each matching day against the average hourly profile for a set of days of
 * the week, for every location, and records hours whose relative deviation falls outside the
 * location's percent bounds. The public execute first runs Valid_Days_in_MADW into a private
 * collector and passes it to the second execute. That overload looks the collector up by
 * day-of-week number to choose the current year's or the previous year's averages. Subclasses
 * change the set of days only by overriding getDOW.
 */
package com.wellalin.traffic.qa.atr.monthly;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.qa.QCBenchmarks;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;

import java.text.DecimalFormat;
import java.util.GregorianCalendar;

public class Interval_Weekday extends MonthlyQCRuleExec{
    private final DecimalFormat df = new DecimalFormat("0.000");

    @Override
    public void execute(MonthlyQCRuleBenchmarks monthlyBenchmarks, QCBenchmarks benchmarks, StandardMonthlyQualityMetrics currentYear, StandardMonthlyQualityMetrics previousYear, MonthlyQCRuleError result) {
        // The rule's own checks run into a collector with a null rule, so none of its errors reach
        // `result`; they only steer the choice of year.
        Valid_Days_in_MADW validDays = new Valid_Days_in_MADW();
        MonthlyQCRuleError hasValidDays = new MonthlyQCRuleError(null);
        validDays.execute(monthlyBenchmarks, benchmarks,currentYear,previousYear,hasValidDays);
        execute(monthlyBenchmarks, benchmarks, hasValidDays, currentYear, previousYear, result);
    }

    /**
     * Calendar.DAY_OF_WEEK numbering, where Sunday is 1, so 2 through 6 are Monday to Friday.
     */
    protected int[] getDOW() { return new int[] {2,3,4,5,6}; }
    protected boolean isInDOW(int dow)
    {
        for (int dowtoCheck : getDOW()) {
            if (dowtoCheck == dow)
                return true;
        }
        return false;
    }
    public void execute(MonthlyQCRuleBenchmarks monthlyBenchmarks, QCBenchmarks benchmarks, MonthlyQCRuleError hasValidDays,
               StandardMonthlyQualityMetrics currentYear, StandardMonthlyQualityMetrics previousYear, MonthlyQCRuleError result) {

        // Each location gets a calendar built from currentYear.fromDate's millis, so stepping the
        // date here leaves the metrics' own fromDate untouched.
        for (int locindex = 0; locindex < currentYear.getStation().numberOfLocs(); locindex++) {
            GregorianCalendar fromDate = TimeUtils.newCalendar(currentYear.fromDate.getTimeInMillis());
            for (int dom = 0; dom < currentYear.getNumberOfDays(); dom++) {
                int dow = fromDate.get(GregorianCalendar.DAY_OF_WEEK);
                if (isInDOW(dow)) {
                    double[] MADW_HourlyCount = null;//See if a valid DOW exist in this year
                    // No error for this day of week means the current year has enough valid days.
                    // Otherwise the previous year is used, and with no previous year the averages
                    // stay null and a "not enough data" error is recorded.
                    MonthlyQCRuleError.ErrorData err = hasValidDays.getFromKey(dow);
                    if (err == null) {
                        // The average covers every day in getDOW(), not just today's day of week,
                        // so one weekday profile serves Monday through Friday.
                        MADW_HourlyCount = currentYear.getAverageHourlyCountForDOW(getDOW(), locindex);
                    } else if (previousYear != null) {
                        MADW_HourlyCount = previousYear.getAverageHourlyCountForDOW(getDOW(), locindex);
                    }

                    if (MADW_HourlyCount != null) {

                        // If the benchmark lookup throws, the hour stays 0; should both lookups
                        // fail, the hour loop below runs no times.
                        int dayBeginHour = 0;
                        try {
                            dayBeginHour = benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.daybeginhour);
                        } catch (Exception ex) {
                        }
                        int dayEndHour = 0;
                        try {
                            dayEndHour = benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.dayendhour);
                        } catch (Exception ex) {
                        }
                        // Hours run from dayBeginHour up to but not including dayEndHour, and
                        // index both the day's counts and the averages.
                        for (int hour = dayBeginHour; hour < dayEndHour; hour++) {
                            double hourlyValue = currentYear.days[dom].getCounts(locindex)[hour];
                            double hourlyAverage = MADW_HourlyCount[hour];
                            // Example: a count of 120 against an average of 100 gives 0.20, a 20%
                            // rise. An average of 0 makes this Infinity or NaN under double
                            // arithmetic.
                            double deviation = (hourlyValue / hourlyAverage) - 1;
                            // With no configured bound this is Double.MAX_VALUE / 100, so nothing
                            // is flagged above; the lower default is the negative of that.
                            double bmUpper = monthlyBenchmarks.getMaxPercentDifference(currentYear.getStation().locs[locindex].getId()) / 100.0;//convert % to decimal
                            double bmLower = monthlyBenchmarks.getMinPercentDifference(currentYear.getStation().locs[locindex].getId()) / 100.0;//convert % to decimal
                            // Hours with zero or negative counts are never flagged.
                            if (hourlyValue > 0) {
                                // A stored -1 disables a bound; after dividing by 100 it is
                                // compared as -1 / 100.0.
                                if (deviation > bmUpper  && bmUpper != -1 / 100.0) //greater than bmUpper
                                {
                                    printError(currentYear.getStation().locs[locindex].getId(), dow, hour, hourlyAverage, hourlyValue, deviation, '>', bmUpper, dom, result);
                                }
                                if (deviation < bmLower && bmLower != -1 / 100.0) //less than bmLower
                                {
                                    printError(currentYear.getStation().locs[locindex].getId(), dow, hour, hourlyAverage, hourlyValue, deviation, '<', bmLower, dom, result);
                                }
                            }
                        }
                    } else {
                        // DOW is indexed from 0, so the calendar day number is shifted down by
                        // one; the error is keyed by day of month.
                        result.addError(DOW[dow-1] + " Not enough available data in current or previous year",dom);
                    }
                }
                fromDate.add(GregorianCalendar.DATE, 1);
            }
        }
    }
    /**
     * Builds a message such as "20.000% deviation >15.000%". The parameter named bmLower carries
     * whichever bound was crossed, upper or lower, as a fraction that is scaled to percent here.
     * Errors are keyed by day of month, so the key map keeps only the last hour flagged that day.
     */
    private void printError(int locid, int dow, int hour, double hourlyAverage, double hourlyValue, double deviation, char sign, double bmLower, int dom, MonthlyQCRuleError result)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Location ");
        sb.append(" ");
        sb.append(locid);
        sb.append(":  ");
        sb.append(DOW[dow-1]);
        sb.append(" the ");
        sb.append(dom+1);
        sb.append(" @ ");
        sb.append(hour);
        sb.append(".  Average hourly value ");
        sb.append(df.format(hourlyAverage));
        sb.append(", hourly value ");
        sb.append((int)hourlyValue);
        sb.append(" which is a ");
        sb.append(df.format(deviation * 100));
        sb.append("% deviation ");
        sb.append(sign);
        sb.append(df.format(bmLower * 100));
        sb.append("%");
        result.addError(sb.toString(), locid, hour, dom);
    }
}
