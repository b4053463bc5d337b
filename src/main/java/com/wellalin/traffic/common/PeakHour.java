/*
 * Tracks the busiest hour before noon, the busiest hour after noon and the running total of hourly
 * volumes for one day. It can be fed a whole 24-hour array or one hour at a time, and it reduces
 * the two peaks to a single summary.
 */
package com.wellalin.traffic.common;

/**
 * <p>Represents a combined single peak hour figure for an entire period, the AMPeak, PMPeak and total volume for 24 hours of a single day.</p>
 *
 */
public class PeakHour {
    public double totalVolume;
    public double AMPeakValue;
    public int AMPeakHour;
    public int AMPeakMinute = 0;
    public double PMPeakValue;
    public int PMPeakHour;
    public int PMPeakMinute;

    public PeakHourSummary getSummary() {
        PeakHourSummary result = new PeakHourSummary();

        // A tie goes to the PM peak because the AM test is strict, and fractionOfADT stays 0 when
        // the total is not positive. Example: AM 500, PM 700 and total 7000 pick the PM side, with
        // highestValue 700 and fraction 0.1.
        if (AMPeakValue > PMPeakValue) {
            result.isAMorPM = true;
            result.highestValue = AMPeakValue;
            result.highestHour = AMPeakHour;
            if (totalVolume > 0) {
                result.fractionOfADT = AMPeakValue / totalVolume;
            }
        } else {
            result.isAMorPM = false;
            result.highestValue = PMPeakValue;
            result.highestHour = PMPeakHour;
            if (totalVolume > 0) {
                result.fractionOfADT = PMPeakValue / totalVolume;
            }
        }
        return result;
    }

    /**
     * Needs at least 24 entries: hours 0 to 11 feed the AM peak and hours 12 to 23 the PM peak.
     * Only the total is reset, so a higher peak from an earlier call remains.
     */
    public void setFromHours(int[] volumes24) {
        this.totalVolume = 0;
        for (int hr = 0; hr < 12; hr++) {
            addAM(hr, volumes24[hr]);
        }
        for (int hr = 12; hr < 24; hr++) {
            addPM(hr, volumes24[hr]);
        }
    }

    public void setFromHours(double[] volumes24) {
        this.totalVolume = 0;
        for (int hr = 0; hr < 12; hr++) {
            addAM(hr, volumes24[hr]);
        }
        for (int hr = 12; hr < 24; hr++) {
            addPM(hr, volumes24[hr]);
        }
    }

    private void addAM(int hr, double volume) {
        // The test is strictly greater, so among hours of equal volume the earliest one is kept.
        if (volume > AMPeakValue) {
            AMPeakValue = volume;
            AMPeakHour = hr;
        }
        totalVolume += volume;
    }

    private void addPM(int hr, double volume) {
        if (volume > PMPeakValue) {
            PMPeakValue = volume;
            PMPeakHour = hr;
        }
        totalVolume += volume;
    }

    public void updateFromHour(int hr, double vol) {
        if (hr < 12) {
            if (vol > AMPeakValue) {
                AMPeakValue = vol;
                AMPeakHour = hr;
            }
        } else {
            if (vol > PMPeakValue) {
                PMPeakValue = vol;
                PMPeakHour = hr;
            }
        }
        totalVolume += vol;
    }

    /**
     * <p>Highest peak hour value derived from LHS or RHS of day.</p>
     *
     */
    public static class PeakHourSummary {
        public int highestHour;
        public double highestValue;
        public boolean isAMorPM;
        public double fractionOfADT;
    }
}
