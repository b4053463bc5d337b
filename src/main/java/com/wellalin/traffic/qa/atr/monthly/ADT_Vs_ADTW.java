/*
 * Flags days on which a lane's daily total strays too far from that lane's mean for the same day
 * of week, using per-location ratio bounds from MonthlyQCRuleBenchmarks. The mean comes from the
 * current year's metrics, or from the previous year's when the current one reports -1. The loop
 * advances the shared currentYear.fromDate by one day per day of the month, both to stamp each
 * error with its date and as a lasting change to the metrics object the caller passed in.
 */
package com.wellalin.traffic.qa.atr.monthly;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.qa.QCBenchmarks;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class ADT_Vs_ADTW extends MonthlyQCRuleExec{
    /**
     * Formats the date stamped on each error message, taken from currentYear.fromDate as it stands
     * for the current day.
     */
    private final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd");
    private final DecimalFormat df = new DecimalFormat("0.00");
    @Override
    public void execute(MonthlyQCRuleBenchmarks monthlyBenchmarks, QCBenchmarks benchmarks, StandardMonthlyQualityMetrics currentYear, StandardMonthlyQualityMetrics previousYear, MonthlyQCRuleError result) {
        for (int day =  0; day < currentYear.getNumberOfDays(); day++) {
            for (int laneindex = 0; laneindex < currentYear.numberOfLanes(); laneindex++) {
                StandardMonthlyQualityMetrics.DayOfMonthData domdata = currentYear.days[day];
                double daily_count_subtotal = domdata.getLocTotal(laneindex);
                // A subtotal of -1 means the lane has no usable total for that day, so the lane
                // gets no ratio check.
                if (daily_count_subtotal != -1) {
                    double MADW = currentYear.getDOW(domdata.dayOfWeek).getMADW(laneindex,false);
                    if (MADW == -1 && previousYear != null) {
                        // no average for this day of week in the current year, use the previous year's
                        MADW = previousYear.getDOW(domdata.dayOfWeek).getMADW(laneindex,false);
                    }
                    if (MADW == -1) {
                        continue;
                    }
                    // Example: 1200 counted against a weekday mean of 1000 gives 1.20. If both
                    // years report -1, the lane is skipped for that day.
                    double pct = daily_count_subtotal / MADW;
                    int locid = currentYear.getLaneLocID(laneindex);
                    // If nothing is configured, the bounds are 0.0 and Double.MAX_VALUE, so no
                    // ratio is flagged; a configured -1 turns off that side of the check.
                    double lower = monthlyBenchmarks.getADT_AADWLower(locid);
                    double upper = monthlyBenchmarks.getADT_AADWUpper(locid);

                    // The checks are exclusive, so a day produces at most one error per lane,
                    // keyed by location ID and day index.
                    if (pct < lower && lower != -1) {
                        result.addError("Loc ID " + locid + " ratio is too low " + df.format(pct) + " " + sdf.format(currentYear.fromDate.getTime()),locid, day);
                    } else if (pct > upper && upper != -1) {
                        result.addError("Loc ID " + locid + " ratio is too high " + df.format(pct) + " " + sdf.format(currentYear.fromDate.getTime()), locid, day);
                    }
                }
            }
            // Runs once per day, after every lane is checked, so the date in each message matches
            // `day`; after the loop fromDate has moved forward by getNumberOfDays() days.
            currentYear.fromDate.add(GregorianCalendar.DATE, 1);
        }
    }
}
