/*
 * Computes short-term statistics by handing the counts to an external AADT routine and reading its
 * outputs. doSetData turns one direction of the volume grid into time-keyed hourly counts, runs
 * the computation with the SELLERIO inputs and records the truck total for that direction. Every
 * later getter reads the shared outputs object. Weekday and monthly values divide AADT or AADTT by
 * the expansion factors given to setFactors, so those factors must be set before such calls.
 * Several statistics are not computed and return -1.
 */
package org.sellerio.wimnet;

import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.IncompleteDataException;
import com.wellalin.traffic.adt.StatisticsCalculator;
import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.operators.AADT_ExpansionFactors;
import solvedex.traffic.formats.operators.ComputeAASHTOAADT;
import solvedex.traffic.formats.operators.DirectionalCounts;

import java.io.PrintStream;

/**
 * Statistics calculator that uses the SELLERIO algorithm for calculating AADT for short term data.
 *
 */
public class SELLERIOShortTermStatisticsCalculator extends StatisticsCalculator {
    /**
     * Shared result holder, filled by doSetData and read by the statistic getters.
     */
    private final ComputeAASHTOAADT.ComputedOutputs outputs = new ComputeAASHTOAADT.ComputedOutputs();
    private final ComputeAASHTOAADT.SELLERIOInputs sellerioInputs = new ComputeAASHTOAADT.SELLERIOInputs();

    public SELLERIOShortTermStatisticsCalculator() {
        setName("sellerio_short");
    }

    @Override
    public void doSetData(boolean NE_or_SW, AnnualTallyGrid volumes, AnnualTallyGrid trucks, int[][] vehClassByMonth, IncompleteDataResolution expandDataResolution) throws IncompleteDataException {
        // Partial days are kept or dropped according to the inputs' usePartialDays flag.
        DirectionalCounts hourlyCounts = toDirectionalCounts(NE_or_SW, volumes, sellerioInputs.usePartialDays);
        ComputeAASHTOAADT computer = new ComputeAASHTOAADT();
        computer.compute_AADT_AAWT(sellerioInputs, hourlyCounts, outputs);
        // Slot 0 is used when NE_or_SW is true and slot 1 otherwise. The truck total is a plain
        // sum of the grid, not a result of the computation.
        outputs.rawTrucks[NE_or_SW ? 0 : 1] = trucks.sum();
    }

    /**
     * Replaces the factor set used by the computation and by the factor-based getters below.
     */
    public void setFactors(AADT_ExpansionFactors value) {
        sellerioInputs.factors = value;
    }


    /**
     * Only days marked continuous are used unless partial days are allowed, and within a day only
     * hours whose tally status is 1. Each hour is keyed by the day's start time plus h times
     * TimeUtils.MSEC_IN_HOUR, and its count is added on the side chosen by useNE_or_SW.
     */
    private DirectionalCounts toDirectionalCounts(boolean useNE_or_SW, AnnualTallyGrid volumes, boolean usePartialDays) {
        DirectionalCounts result = new DirectionalCounts();
        for (int currentDay = 0; currentDay < volumes.getDaysInYear(); currentDay++) {
            boolean shouldExclude = (usePartialDays == false) && (volumes.isContinuous(currentDay) == false);
            if (shouldExclude ==false) {

                long startOfDay = volumes.getTime(currentDay);
                volumes.getMonth(currentDay);
                volumes.getDayOfWeek(currentDay);

                for (int h = 0; h < 24; h++) {
                    if (volumes.getTallyStatus(currentDay, h) == 1) {
                        DirectionalCounts.BiDirectionalHourlyCount hc = result.get(startOfDay + h * TimeUtils.MSEC_IN_HOUR);
                        hc.addHourly(useNE_or_SW, volumes.getTally(currentDay, h));
                    }
                }
            }

        }
        return result;
    }

    @Override
    public double AADT() {
        return outputs.aadt();
    }

    @Override
    public double RawCount() throws Exception {
        return outputs.rawCountTotal();
    }

    @Override
    public double RawCount(int month) throws Exception {
        return outputs.continuousMetrics.rawCountByMonth(month);
    }

    public double RawTrucks() {
        return outputs.rawTrucks();
    }

    @Override
    public double AAWT() throws Exception {
        return outputs.aawt();
    }

    @Override
    public double AAWT(int dayOfWeek) throws Exception {
        // The weekday average is AADT divided by that weekday's factor: AADT 1200 with factor 1.2
        // gives 1000.
        return AADT() / sellerioInputs.factors.getDayOfWeekFactor(dayOfWeek);
    }

    @Override
    public double AAWTT(int dayOfWeek) throws Exception
    {
        return AADTT()/ sellerioInputs.factors.getDayOfWeekFactor(dayOfWeek);
    }

    @Override
    public double ADTM(int month) throws Exception {
        // Same scheme, using the monthly factor.
        return AADT() / sellerioInputs.factors.getMonthlyFactor(month);
    }

    @Override
    public double AADTTM(int month) throws Exception {
        return AADTT() / sellerioInputs.factors.getMonthlyFactor(month);
    }

    @Override
    public double AWTM(int month) throws Exception {
        return -1;
    }

    @Override
    public double AWTM(int month, int dayOfWeek) throws Exception {
        return -1;
    }

    @Override
    public double AWTTM(int month, int dayOfWeek) throws Exception {
        return -1;
    }

    @Override
    public double ADT(int fromDay, int toDay) throws Exception
    {
        return -1;
    }

    @Override
    public double AADTT() throws Exception {
        return outputs.aadtt();
    }

    @Override
    public double AWT() throws Exception {
        return -1;
    }

    @Override
    public double AADTDH(int month, int dayOfWeek, int hour) throws Exception {
        // Converts the 1-based weekday to the 0-based index of the computed hourly profile.
        return outputs.continuousMetrics.hourlyProfile(dayOfWeek-1, hour);
    }

    @Override
    public double error(double confidence) throws Exception {
        return -1;
    }

    /**
     * Adds the profile values and hour counts of all seven weekdays, then divides the pooled
     * totals. Returns 0 when no hour was counted.
     */
    @Override
    public double HourlyTrafficAlldays(int hour) throws Exception {
        double volume=0;
        int hours=0;
        for(int dow=0; dow<7; dow++)
        {
            volume += outputs.continuousMetrics.hourlyProfile(dow, hour);
            hours += outputs.continuousMetrics.hoursInHourlyProfile(dow, hour);
        }
        if(hours > 0)
            return volume/hours;
        else
            return 0;
    }

    /**
     * Same pooling, limited to the days flagged in the inputs' weekdays array.
     */
    @Override
    public double HourlyTrafficWeekdays(int hour) throws Exception {
        double volume=0;
        int hours=0;
        for(int dow=0; dow<7; dow++)
        {
            if(sellerioInputs.weekdays[dow])
            {
                volume += outputs.continuousMetrics.hourlyProfile(dow, hour);
                hours += outputs.continuousMetrics.hoursInHourlyProfile(dow, hour);
            }
        }
        if(hours > 0)
            return volume/hours;
        else
            return 0;
    }

    /**
     * Objects created by this class do not store the raw data.
     */
    public void printData(PrintStream out) {

    }

    public void printHidden(PrintStream out) throws Exception
    {

    }

    public void printResults(PrintStream out) throws Exception
    {

    }
}
