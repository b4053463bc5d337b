/*
 * Turns individual vehicles into periodic speed tallies. Each vehicle's speed goes into a fine
 * histogram. When populate is called for a tally, that histogram is folded into ten coarse bins
 * and summary statistics are computed. A VDASTallyRecord then writes all of it into the tally, and
 * the fine histogram starts again. doInit sets the speed range from the logging position's speed
 * and the tally period from the "period" process property.
 */
package com.caldelin.wim.vdas;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.PeriodicMarker;
import com.wellalin.traffic.filters.TallyEmulator;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.HistogramCategory;

public class VDASEmulator extends TallyEmulator
{
    private Histogram speedDistribution;

    /**
     * Ten coarse bins, each 10 speed units wide, so the range covers 100 units from start.
     */
    private int speedBins = 10;
    private double start = 0;

    private long period = TimeUtils.MSEC_IN_HOUR;

    public double getStartSpeed()
    {
        return start;
    }

    public double getEndSpeed()
    {
        return start + (speedBins * 10);
    }

    @Override
    protected void doInit() throws Exception
    {
        try
        {
            // The range starts 50 below the logging position's speed, so a speed of 110 gives 60
            // to 160, centred on it; if that position can't be found, the first logging position
            // is used.
            start = getSite().getLoggingPositions().getPositionById(getLocId()).getSpeed() - 50;
        }
        catch (Exception ex)
        {
            start = getSite().getLoggingPositions().getPosition(0).getSpeed() - 50;
        }

        speedDistribution = new Histogram(start, (speedBins * 10), 1.0);

        try
        {
            // The period is read in milliseconds and defaults to one hour; if parsing fails, no
            // marker is set here.
            period = Long.parseLong(getProcessProperties().getProperty("period", String.valueOf(TimeUtils.MSEC_IN_HOUR)));

            // Splits the period for the marker: 5400000 gives 0 days, 1 hour and 30 minutes.
            int days = (int) (period / TimeUtils.MSEC_IN_DAY);
            int hours = (int) ((period - (days * TimeUtils.MSEC_IN_DAY)) / TimeUtils.MSEC_IN_HOUR);
            int minutes = (int) ((period - (days * TimeUtils.MSEC_IN_DAY) - (hours * TimeUtils.MSEC_IN_HOUR)) / 60000L);

            setPeriodicMarker(new PeriodicMarker(days, hours, minutes, false, 0));
        }
        catch (Exception e)
        {
            // use default of one hour
        }
    }

    @Override
    protected void doReceive(Vehicle vehicle) throws Exception
    {
        speedDistribution.add(vehicle.getSpeed());
    }

    @Override
    protected void populate(WimnetTally tally) throws Exception
    {
        // Twelve slots: index 0 counts speeds below the range, 1 to 10 hold the coarse bins, and
        // 11 counts speeds above the range.
        long[] speeds = new long[12];
        Histogram histogram = new Histogram(start, speedBins, 10.0);
        fit(speedDistribution, histogram);

        speeds[0] = histogram.getBelow().getNumber();

        HistogramCategory cat;

        for (int i = 0; i < 10; i++)
        {
            cat = histogram.getCategory(i);

            speeds[i + 1] = cat.getNumber();
        }

        speeds[11] = histogram.getAbove().getNumber();

        // These statistics come from the fine histogram, not the coarse one, so they keep its
        // 1-unit resolution.
        double average = speedDistribution.getAverage();
        int total = (int) speedDistribution.getTotal();
        int percentile85 = (int) speedDistribution.getPercentile(0.85);
        double standardDeviation = speedDistribution.standardDeviation();
        int start = (int) speedDistribution.getCategory(0).getLow();

        VDASTallyRecord tly = new VDASTallyRecord(speeds, average, total, percentile85, standardDeviation, start, tally.getTime());

        tly.write(tally);

        // Reset so the next period counts only its own vehicles.
        speedDistribution = new Histogram(start, (speedBins * 10), 1.0);
    }

    @Override
    public String getClassifierClass()
    {
        return null;
    }

    /**
     * Below and above counts carry over, and each coarse category sums grain consecutive fine
     * ones. With 100 fine and 10 coarse categories, grain is 10, so coarse category 2 gets fine
     * categories 20 to 29. Fine categories past grain times the coarse count are not added.
     */
    private void fit(Histogram original, Histogram tofit)
    {
        tofit.getBelow().add(original.getBelow().getNumber());
        tofit.getAbove().add(original.getAbove().getNumber());

        int grain = original.size() / tofit.size();

        for (int i = 0; i < tofit.size(); i++)
        {
            HistogramCategory fitCat = tofit.getCategory(i);

            for (int j = 0; j < grain; j++)
            {
                HistogramCategory oriCat = original.getCategory(i * grain + j);

                fitCat.add(oriCat.getNumber());
            }
        }
    }
}
