/*
 * Computes annual, monthly, weekday and hourly traffic averages from the volume grid, and one
 * truck average from the truck grid, both supplied by the base class. Most methods sum sumTally
 * over a range of day indices and divide by the number of days summed. A month spans from
 * getFirstDayInMonth(m) up to, but not including, getFirstDayInMonth(m + 1). Several overrides
 * return fixed 0 or -1 values instead of computing anything. error feeds AADT and the whole-day
 * count into Ixdalin75ConfidenceLevel.
 */
package com.wellalin.traffic.adt.impl;

import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.StatisticsCalculator;

public class AustralianStatisticsCalculator extends StatisticsCalculator {

    @Override
    public double AADT() throws Exception {
        // Every day of the year is summed and divided by getDaysInYear, so days with no counts
        // still add to the divisor.
        double result = 0;        
        for (int i = 0; i < getVolumeData().getDaysInYear(); i++) {
            result += getVolumeData().sumTally(i);
        }
        return result / getVolumeData().getDaysInYear();
    }

    @Override
    public double RawCount() throws Exception {
        return 0.0;
    }

    @Override
    public double RawCount(int month) throws Exception {
        return 0;
    }

    @Override
    public double AAWT() throws Exception {
        int count = 0;
        double result = 0;
        for (int i = 0; i < getVolumeData().getDaysInYear(); i++) {
            if (getVolumeData().isWeekday(i)) {
                result += getVolumeData().sumTally(i);
                count++;
            }
        }
        // count holds only the weekdays summed, so a grid with no weekdays makes this 0.0 / 0 in
        // double arithmetic, which is NaN.
        return result / count;
    }

    @Override
    public double AAWT(int dayOfWeek) throws Exception {
        int count = 0;
        double result = 0;
        //for each week
        for (int i = getVolumeData().getFirstDayOfWeekInMonth(0, dayOfWeek); i < getVolumeData().getDaysInYear(); i += 7) {
            //sum count
            result += getVolumeData().sumTally(i);
            // The loop starts at the first matching day in month 0 and steps by 7, so it visits
            // every occurrence of that weekday across the year.
            count++;
        }

        return result / count;

    }

    @Override
    public double AAWTT(int dayOfWeek) throws Exception {
        return -1;
    }

    @Override
    public double ADTM(int month) throws Exception {
        double result = 0;
        int fromDay = getVolumeData().getFirstDayInMonth(month);
        int toDay = getVolumeData().getFirstDayInMonth(month + 1);

        // toDay is exclusive, so the divisor toDay - fromDay is exactly the number of days in the
        // month.
        for (int i = fromDay; i < toDay; i++) {
            result += getVolumeData().sumTally(i);
        }
        return result / (toDay - fromDay);
    }

    @Override
    public double AWTM(int month) throws Exception {
        int count = 0;
        double result = 0;
        int fromDay = getVolumeData().getFirstDayInMonth(month);
        int toDay = getVolumeData().getFirstDayInMonth(month + 1);

        for (int i = fromDay; i < toDay; i++) {
            if (getVolumeData().isWeekday(i)) {
                result += getVolumeData().sumTally(i);
                count++;
            }
        }

        return result / count;
    }

    @Override
    public double AWTM(int month, int dayOfWeek) throws Exception {
        double aadt = AADT();
        // The early return keeps the month factor from dividing by zero.
        if (aadt == 0) {
            return 0;
        }
        // For example, ADTM of 1100 and AADT of 1000 give a factor of 1.1, and an AAWT(dayOfWeek)
        // of 900 then yields 990.
        double monthFactor = ADTM(month) / aadt;
        return monthFactor * AAWT(dayOfWeek);
    }

    @Override
    public double AWTTM(int month, int dayOfWeek) throws Exception {
        return -1;
    }

    @Override
    public double AADTTM(int month) throws Exception {
        int count = 0;
        double result = 0;
        // Month bounds and weekday tests come from the truck grid here, not from the volume grid.
        int fromDay = getTruckData().getFirstDayInMonth(month);
        int toDay = getTruckData().getFirstDayInMonth(month + 1);

        for (int i = fromDay; i < toDay; i++) {
            if (getTruckData().isWeekday(i)) {
                result += getTruckData().sumTally(i);
                count++;
            }
        }

        return result / count;
    }

    @Override
    public double ADT(int fromDay, int toDay) throws Exception {
        double total = 0;
        // Only the indices that wholeDays returns for the range are averaged.
        int days[] = getVolumeData().wholeDays(fromDay, toDay);
        for (int i = 0; i < days.length; i++) {
            total += getVolumeData().sumTally(days[i]);
        }
        total = total / days.length;
        // Returns the daily mean, e.g. 500 a day.
        return total;
    }

    @Override
    public double AADTT() throws Exception {
        // The truck total is scaled to a daily rate over the hours whose status is 1: 2400 trucks
        // over 48 such hours gives 24 * 2400 / 48 = 1200.
        return 24.0 * (this.getTruckData().sum()) / this.getTruckData().countStatusHoursInYear(1);
    }

    @Override
    public double AADTDH(int month, int dayOfWeek, int hour) throws Exception {
        // getAverageDayForMonth returns one row of values indexed by hour, and hour picks a single
        // entry from it.
        return getVolumeData().getAverageDayForMonth(month, dayOfWeek, 0)[hour];
    }

    @Override
    public double HourlyTrafficAlldays(int hour) throws Exception {
        AnnualTallyGrid atg = getVolumeData();
        double result = 0;
        for (int day = 0; day < atg.getDaysInYear(); day++) {
            // The given hour is averaged across every day of the year.
            result += atg.getTally(day, hour);
        }
        result = result / atg.getDaysInYear();
        return result;
    }

    @Override
    public double HourlyTrafficWeekdays(int hour) throws Exception {
        AnnualTallyGrid atg = getVolumeData();
        double result = 0;
        int numweekdays = 0;
        for (int day = 0; day < atg.getDaysInYear(); day++) {
            if (atg.isWeekday(day)) {
                result += atg.getTally(day, hour);
                numweekdays++;
            }
        }
        result = result / numweekdays;
        return result;
    }

    @Override
    public double AWT() throws Exception {
        return -1;
    }

    @Override
    public double error(double confidence) throws Exception {
        Ixdalin75ConfidenceLevel conf = new Ixdalin75ConfidenceLevel();
        double aadt = AADT();
        int days = this.getVolumeData().wholeDays().length;
        // The confidence argument is not used; only AADT and the whole-day count reach the
        // calculation.
        return conf.calculate(aadt, days);
    }
}
