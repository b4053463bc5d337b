/*
 * Keeps the total for each period of a day and, after each new period, sums the hour ending at it.
 * The largest hourly sum in the first half of the periods is the AM peak and in the second half
 * the PM peak. Periods not yet passed to doFilter count as zero.
 */
package com.caldelin.wim.scats;

public class PeakPeriods {

    private int[] totals;
    private int peakIndexAM;
    private int peakIndexPM;
    private int peakVolumeAM;
    private int peakVolumePM;
    private int periodsPerHour;

    public PeakPeriods(int periodsPerFile, int periodsPerHour) {
        totals = new int[periodsPerFile];
        this.periodsPerHour = periodsPerHour;
    }

    public void doFilter(int index, QuarterHourIntersectionRec rec) throws Exception {

        totals[index] = rec.getTotal();
        // With 4 periods an hour, index 10 sums periods 7 to 10; near the start the window is cut
        // at 0, so index 2 sums only periods 0 to 2.
        int minIndex = index - periodsPerHour + 1;

        if (minIndex < 0) {
            minIndex = 0;
        }

        int lastHourVolume = 0;

        for (int x = minIndex; x < index + 1; x++) {
            lastHourVolume += totals[x];
        }

        // With 96 periods, indexes 0 to 47 count toward AM and 48 onward toward PM.
        if (index < totals.length / 2) {
            // A strict greater-than keeps the earliest window when sums tie.
            if (lastHourVolume > peakVolumeAM) {
                peakVolumeAM = lastHourVolume;
                // Stores the index just before the window start: index 10 with 4 per hour gives 6.
                peakIndexAM = minIndex - 1;
            }
        } else {
            if (lastHourVolume > peakVolumePM) {
                peakVolumePM = lastHourVolume;
                peakIndexPM = minIndex - 1;
            }
        }

    }

    public int getPeakVolumeAM() {
        return peakVolumeAM;
    }

    public int getPeakVolumePM() {
        return peakVolumePM;
    }

    /**
     * The stored index is turned into minutes with integer division, then into milliseconds: index
     * 6 at 4 per hour gives 90 minutes, or 5,400,000 ms.
     */
    public long getPeakTimeAM() {
        return peakIndexAM * 60 / periodsPerHour * 60 * 1000;
    }

    public long getPeakTimePM() {
        return peakIndexPM * 60 / periodsPerHour * 60 * 1000;
    }
}
