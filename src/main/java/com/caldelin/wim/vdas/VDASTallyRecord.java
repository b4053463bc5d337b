/*
 * Holds one speed tally's figures and moves them to and from a WimnetTally. write stores the
 * twelve speed counts and the statistics as tally properties, and sets the tally's own speed,
 * count and time fields. read rebuilds a record from the same keys, so a record written by the
 * emulator is read back by the consumer.
 */
package com.caldelin.wim.vdas;

import com.wellalin.traffic.common.WimnetTally;

public class VDASTallyRecord
{
    /**
     * Bin counts are stored under this prefix plus "below", "above" or the bin's lower speed; with
     * a start of 60 the bin keys are sp_60, sp_70 up to sp_150.
     */
    private static final String TALLY_SPEED_PREFIX = "sp_";
    private static final String TALLY_SPEED_STDDEV = "stdev";
    private static final String TALLY_SPEED_85PCNT = "85%";
    private static final String TALLY_SPEED_START = "start";

    private double average;
    private int total;
    private int percentile85;
    private double standardDeviation;
    /**
     * Twelve counts: below the range, ten bins, then above the range.
     */
    public long[] speeds;
    private int start;
    private long time;

    /**
     * Starts with twelve zero counts and no statistics, ready for read to fill.
     */
    public VDASTallyRecord(int start)
    {
        speeds = new long[12];
        this.start = start;
    }

    public VDASTallyRecord(long[] speeds, double average, int total, int percentile85, double standardDeviation, int start, long time)
    {
        // The array is stored as given, so the record and the caller share it.
        this.speeds = speeds;
        this.average = average;
        this.total = total;
        this.percentile85 = percentile85;
        this.standardDeviation = standardDeviation;
        this.start = start;
        this.time = time;
    }

    public static VDASTallyRecord read(WimnetTally tally)
    {
        // The bin keys depend on the start speed, so it is read first; a tally without one has its
        // bins looked up from 20.
        int s_start = tally.getProperty(TALLY_SPEED_START, 20);

        VDASTallyRecord result = new VDASTallyRecord(s_start);

        result.speeds[0] = tally.getProperty(TALLY_SPEED_PREFIX + "below", 0);

        for (int i = 0; i < 10; i++)
        {
            result.speeds[i + 1] = tally.getProperty(TALLY_SPEED_PREFIX + (s_start + i * 10), 0);
        }

        result.speeds[11] = tally.getProperty(TALLY_SPEED_PREFIX + "above", 0);

        // Average and count come from the tally's own fields rather than from properties.
        result.average = tally.getAvgSpeed();
        result.total = tally.getVehCount();
        result.percentile85 = tally.getProperty(TALLY_SPEED_85PCNT, 0);
        result.standardDeviation = tally.getProperty(TALLY_SPEED_STDDEV, 0);
        result.start = tally.getProperty(TALLY_SPEED_START, 0);
        result.time = tally.getTime();

        return result;
    }

    public void write(WimnetTally tally) throws Exception
    {
        tally.setProperty(TALLY_SPEED_PREFIX + "below", speeds[0]);

        for (int i = 0; i < 10; i++)
        {
            tally.setProperty(TALLY_SPEED_PREFIX + (start + i * 10), speeds[i + 1]);
        }

        tally.setProperty(TALLY_SPEED_PREFIX + "above", speeds[11]);

        tally.setAvgSpeed(average);
        tally.setVehCount(total);
        tally.setProperty(TALLY_SPEED_85PCNT, percentile85);
        tally.setProperty(TALLY_SPEED_STDDEV, standardDeviation);
        tally.setProperty(TALLY_SPEED_START, start);
        tally.setTime(time);
    }

    public long getTime()
    {
        return time;
    }

    public int getTotal()
    {
        return total;
    }

    public double getAverage()
    {
        return average;
    }

    public int get85thPercentile()
    {
        return percentile85;
    }

    public double standardDeviation()
    {
        return standardDeviation;
    }
}
