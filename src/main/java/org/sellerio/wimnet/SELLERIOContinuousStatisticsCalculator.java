/*
 * Turns a year of continuous hourly counts into annual traffic statistics by filling two 7-by-12
 * grids, one for all vehicles and one for trucks. Each cell holds up to five daily totals for one
 * weekday in one month, plus that cell's summed hourly profile. doSetData must run first: it walks
 * the year day by day using the volume grid's calendar, fills the cells, then calls expandData to
 * fill cells with too few real days. The statistic methods then read only these grids: cell
 * averages feed monthly averages, which feed AADT, and getVolFactors turns the same averages into
 * expansion factors. Hourly and raw-count statistics read the hourly profiles, which hold real
 * tallies only.
 */
package org.sellerio.wimnet;

import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.IncompleteDataException;
import com.wellalin.traffic.adt.StatisticsCalculator;

import java.io.PrintStream;

public class SELLERIOContinuousStatisticsCalculator extends StatisticsCalculator
{
    double aadtRaw;
    /**
     * One weekday-by-month cell. While data are loaded, slots 0 to 4 of volumes hold the daily
     * totals of the real days in arrival order. Five slots cover the most times one weekday can
     * occur in a month. A cell with no real days can instead hold one filled value in slot 0.
     */
    public static class DxM_84_Element
    {
        public final double [] volumes=new double [5];

        /**
         * Per-hour sums over every real day in the cell, not per day, so divide by
         * daysOfActualData for an hourly average. Filled values never reach it.
         */
        public final double [] rawHourlyProfile=new double[24]; 
        
        public void setVolume(int index, double vol)
        {
            volumes[index]=vol;
        }

        /**
         * MONTH is 0-based while DOW is 1-based, as DataExtents passes them.
         */
        public DxM_84_Element(int m, int dow)
        {
            DOW=dow;MONTH=m;
        }

        /**
         * Adds one hour to both the day's slot and the cell's hourly profile, so after 24 calls
         * the slot holds the day total. The caller must zero the slot first and raise
         * daysOfActualData only after the last hour.
         */
        public void addHourlyVol(int daySequenceInThisMonth, int hour, double rawValue)
        {
            volumes[daySequenceInThisMonth]+=rawValue;
            rawHourlyProfile[hour]+=rawValue;
        }

        public void setExpandedData(double value)
        {
            volumes[0]=value;
        }

        /**
         * Sums only the slots counted by days(). With three real days that is slots 0 to 2; with
         * none it is slot 0 alone, which is where a filled value sits.
         */
        public double sum()
        {
            double result=0;
            for(int d=0; d<days(); d++)
                result += volumes[d];
            return result;
        }

        public boolean isExpanded()
        {
            return daysOfActualData==0;
        }

        /**
         * Never returns 0, so sum()/days() cannot divide by zero; an empty cell with no fill reads
         * as 0/1 = 0.
         */
        public int days()
        {
            return daysOfActualData>0?daysOfActualData : 1;
        }

        public final int MONTH;
        public final int DOW;
        /**
         * Count of real days stored, which is also the next free slot index while data are loaded.
         */
        public int daysOfActualData;

         /**
          * Total of the hourly profile, so it counts real tallies only and ignores filled values.
          */
         public double raw()
        {
            double result=0;
            for(int h=0; h<24; h++)
                result += rawHourlyProfile[h];
            return result;
        }

        @Override
        public String toString()
        {
            StringBuilder result=new StringBuilder();
            result.append("Month ");result.append(MONTH);
            result.append(", day ");result.append(DOW);
            result.append(" has ");result.append(daysOfActualData);
            result.append(" days");
            return result.toString();
        }
    }

    /**
     * Both grids are indexed [dayOfWeek-1][month] with month 0-based.
     */
    protected final DataExtents volumes=new DataExtents();
    protected final DataExtents trucks =new DataExtents();

    //<editor-fold desc="data extents">
    public static class DataExtents
    {
        /**
         * Instance field initializers run before this body, so data84 already exists when the loop
         * fills it. Every cell is created here, so no cell is ever null.
         */
        public DataExtents()
        {
            for(int dow=0; dow<7; dow++)
                for(int m=0; m<12; m++)
                    data84[dow][m]=new DxM_84_Element(m, dow+1);
        }
        public final DxM_84_Element [][] data84 = new DxM_84_Element[7] [12];

        //<editor-fold desc="get expanded data">
        final double getExpandedValue(int dayOfWeek, int month)
        {
            // dayOfWeek is 0-based here; reads slot 0, where a filled value is kept.
            return data84[dayOfWeek][month].volumes[0];
        }

        void setExpandedValue(int dayOfWeek, int month, double value)
        {
           data84[dayOfWeek][month].setVolume(0, value);
        }

        /**
         * Takes a 0-based dayOfWeek and adds each month's cell sum, filled values included.
         */
        final double sumDayOfWeek(int dayOfWeek)
        {
            double result=0;
            for(int m=0; m<12; m++)
                result += data84[dayOfWeek][m].sum();
            return result;
        }

        /**
         * Takes a 0-based dayOfWeek and averages only the positive monthly cell averages, so empty
         * months drop out instead of pulling the mean down. For example, January 1000, February
         * 1200 and every other month 0 give 1100. Returns 0 when no month has traffic.
         */
        public double avgDayOfWeek(int dayOfWeek)
        {
            double totalAvg=0;
            int months=0;
            for(int m=0; m<12; m++)
            {
                DxM_84_Element d=data84[dayOfWeek][m];
                double avg = d.sum()/d.days();
                if(avg > 0.0)
                {
                    totalAvg += avg;
                    months++;
                }
            }
            return months > 0 ? totalAvg / months : 0;
        }

        /**
         * Unlike the methods above, dayOfWeek is 1-based here. Averages every real day of that
         * weekday across the year, so months weigh by their day count: 3 days totalling 3000 in
         * January and 2 totalling 2200 in February give 5200/5 = 1040. Reads only slots counted by
         * daysOfActualData and throws when the weekday has no real day at all.
         */
        private double annualAverageDayOfWeek(int dayOfWeek) throws IncompleteDataException
        {
            double result=0;
            int countDaysOfThisDayOfWeek=0;
            for(int m=0; m<12; m++)
            {
                int days=data84[dayOfWeek-1][m].daysOfActualData;
                for(int daySequenceInThisMonth=0; daySequenceInThisMonth<days; daySequenceInThisMonth++)
                {
                    result += data84[dayOfWeek-1][m].volumes[daySequenceInThisMonth];
                    countDaysOfThisDayOfWeek++;
                }
            }

            if(countDaysOfThisDayOfWeek==0)
            {
                throw IncompleteDataException.day(dayOfWeek);
            }
            return result/countDaysOfThisDayOfWeek;
        }
        //</editor-fold>
    }
    //</editor-fold>

    private boolean [] weekdays={ false, true, true, true, true, true, false };

    /**
     * Fills every cell whose real day count is below minimumRequiredDays. Fill values are first
     * built in a separate scratch grid, so they come from real data only and earlier fills cannot
     * change them. With explode, the first short cell aborts with a day-in-month exception. With
     * useannual, each cell gets its weekday's annual average, and a weekday with no real day
     * aborts before any cell is touched.
     */
    private void expandData(DataExtents currentExtents, IncompleteDataResolution whatToDo, int minimumRequiredDays) throws IncompleteDataException
    {
        DataExtents fixUp = new DataExtents();

        switch (whatToDo)
        {
            case useannual:
                for(int dayOfWeek=1; dayOfWeek<8; dayOfWeek++)
                {
                    double value = currentExtents.annualAverageDayOfWeek(dayOfWeek);
                    for(int m=0; m<12; m++)
                        fixUp.setExpandedValue(dayOfWeek-1, m, value);
                }
                break;
            // Other resolutions leave the scratch grid at zero, so any short cell then reaches the
            // month exception below.
            default:
                break;
        }

        for(int m=0; m<12; m++)
            for(int dayOfWeek=0; dayOfWeek<7; dayOfWeek++)
            {
                DxM_84_Element cell = currentExtents.data84 [dayOfWeek][m];
                // A cell that already has some real days but fewer than the minimum keeps its
                // counter. The value is written to every slot that counter covers, so the cell
                // average is the filled value alone.
                if(cell.daysOfActualData < minimumRequiredDays)
                    switch (whatToDo) {
                    case explode:
                        throw IncompleteDataException.day_in_month(m, dayOfWeek + 1);
                    default:
                         {
                            double value = fixUp.getExpandedValue(dayOfWeek, m);
                            // A zero fill value means there is no usable substitute for this cell.
                            if (value == 0) {
                                throw IncompleteDataException.month(m);
                            }
                            cell.setExpandedData(value);
                            for (int i = 1; i < cell.daysOfActualData; i++)
                                cell.setVolume(i, value);
                        }
                        break;
                }
            }
    }


    /**
     * Cells with fewer real days than this are filled; a value of 0 leaves every cell as loaded.
     */
    private final int minimumRequiredDays;

    public SELLERIOContinuousStatisticsCalculator(int minimumRequiredDays)
    {
        this.minimumRequiredDays=minimumRequiredDays;
        setName("sellerio_continuous");
    }

    /**
     * The default of 1 fills only cells with no real day.
     */
    public SELLERIOContinuousStatisticsCalculator() {this(1);}

    /**
     * Checks each month by asking the grid for an average day of every weekday. The results are
     * discarded, because only a failure matters. Any exception is rethrown as an incomplete-month
     * exception for that month, so the first failing month stops the check.
     */
    @Override
    protected void assertCompleteYear(AnnualTallyGrid grid) throws IncompleteDataException
    {
        for(int month=0; month<12; month++)
            try
            {
                AnnualTallyGrid.DayOfWeekHours dowh=grid.calculateDayOfWeekHoursInMonth(month, 24);
                for(int dayOfWeek=1; dayOfWeek<8; dayOfWeek++)
                {
                    dowh.getAverageDay(dayOfWeek, true);
                }
            }
            catch (Exception ex)
            {
                throw IncompleteDataException.month(month);
            }
    }

    /**
     * Walks the year in calendar order, taking each month's day count and each day's weekday and
     * month from the volume grid. The truck grid is read at the same day index. Only days marked
     * continuous are stored. Cells are not cleared here, so a second call adds to the counts of
     * the first.
     */
    @Override
    public void doSetData(boolean NE_or_SW, AnnualTallyGrid vol, AnnualTallyGrid truck, int [] [] vehClassByMonth, IncompleteDataResolution expandDataResolution) throws IncompleteDataException
    {
        int currentDayOfYear=0;

        for(int mn=0; mn<12; mn++)

        {
            int dim=vol.getDaysInMonth(mn);

            for(int d=0; d<dim; d++)
            {
                int dayOfWeek=vol.getDayOfWeek(currentDayOfYear);
                int m=vol.getMonth(currentDayOfYear);
                if( vol.isContinuous(currentDayOfYear))
                {
                    // The current count is the free slot, so the third Monday of a month goes to
                    // slot 2.
                    int daySequenceInThisMonth = volumes.data84[dayOfWeek-1][m].daysOfActualData;
                    double v;
                    // The slot is zeroed because addHourlyVol adds to it.
                    volumes.data84[dayOfWeek-1][m].setVolume(daySequenceInThisMonth, 0);

                    for(int h=0; h<24; h++)
                    {
                        v=vol.getTally(currentDayOfYear, h);
                        volumes.data84[dayOfWeek-1][m].addHourlyVol(daySequenceInThisMonth, h, v);
                    }
                    // Raised only after all 24 hours, so every hour of the day lands in the same
                    // slot.
                    volumes.data84[dayOfWeek-1][m].daysOfActualData++;
                }

                if( truck.isContinuous(currentDayOfYear))
                {
                    int daySequenceInThisMonth = trucks.data84[dayOfWeek-1][m].daysOfActualData;
                    double v;
                    trucks.data84[dayOfWeek-1][m].setVolume(daySequenceInThisMonth, 0);
                    for(int h=0; h<24; h++)
                    {
                        v=truck.getTally(currentDayOfYear, h);
                        trucks.data84[dayOfWeek-1][m].addHourlyVol(daySequenceInThisMonth, h, v);
                    }
                    trucks.data84[dayOfWeek-1][m].daysOfActualData++;
                }

                currentDayOfYear++;
            }
        }

        // A volume fill failure propagates to the caller. A truck fill failure is dropped, so
        // truck cells not yet filled when it failed stay as loaded. Empty ones then read as 0 and
        // drop out of the truck averages.
        expandData(volumes, expandDataResolution, minimumRequiredDays);
        try
        {
            this.expandData(this.trucks, expandDataResolution, minimumRequiredDays);
        }
        catch (IncompleteDataException ignore)
        {
        }
    }

    /**
     * For every weekday and month, the factor is AADT divided by the cell's average daily volume;
     * AADT 1000 and a cell average of 800 give 1.25. The average divides by daysOfActualData, not
     * days(), so a cell with no real day gets factor 1.0 even if expandData filled it. The monthly
     * factor is set once per month, during the first weekday's pass.
     */
    public SELLERIO_AADT_ExpansionFactors getVolFactors() throws Exception
    {
        SELLERIO_AADT_ExpansionFactors result=new SELLERIO_AADT_ExpansionFactors();
        double aadt=AADT();
        double fractionOfTime;
        for(int dayOfWeek=1; dayOfWeek<8; dayOfWeek++)
            for(int m=0; m<12; m++)
            {
                int days=volumes.data84[dayOfWeek-1][m].daysOfActualData;
                fractionOfTime = days > 0 ? volumes.data84[dayOfWeek-1][m].sum()/days : 0.0;
                if(fractionOfTime > 0.0)
                    result.setFactor(m, dayOfWeek, aadt/fractionOfTime);
                else
                    result.setFactor(m, dayOfWeek, 1.0);

                if(dayOfWeek==1)
                    result.setMonthlyFactor(m, aadt, ADTM(m));
            }

        return result;
    }

    /**
     * Averages the positive monthly averages, so months without traffic are skipped; returns 0
     * when there are none.
     */
    @Override
    public double AADT() throws Exception
    {
        int months=0;
        double result=0;
        for(int m=0; m<12; m++)
        {
            double adtm = ADTM(m);
            if(adtm > 0.0){
                result += adtm;
                months++;
            }
        }

        return months > 0 ? result / months : 0;
    }

    /**
     * Total of the real hourly tallies over the year; filled values are not included.
     */
    @Override
    public double RawCount() throws Exception
    {
        double result=0.0;
       for(int month=0; month<12; month++)
            result += RawCount(month);

        return result;
    }

    @Override
    public double RawCount(int month) throws Exception
    {
        double result=0.0;
        for(int dow=0; dow<7; dow++)
            result += volumes.data84[dow][month].raw();
        return result;
    }

    /**
     * Mean of avgDayOfWeek over the weekday slots only; slots 0 and 6 are false in weekdays and
     * are left out.
     */
    @Override
    public double AAWT() throws Exception
    {
        double result=0;
        int countWeekdays=0;
        for(int dow=0; dow<7; dow++)
        {
            if(weekdays[dow])
            {
                result+=volumes.avgDayOfWeek(dow);
                countWeekdays++;
            }
        }
        return result/countWeekdays;
    }

    /**
     * Converts the 1-based weekday to the 0-based index that avgDayOfWeek expects.
     */
    @Override
    public double AAWT(int dayOfWeek) throws Exception
    {
        return volumes.avgDayOfWeek(dayOfWeek-1);
    }

    @Override
    public double AAWTT(int dayOfWeek) throws Exception
    {
        return trucks.avgDayOfWeek(dayOfWeek-1);
    }

    
    /**
     * Mean of the month's positive weekday averages; a weekday with no data is skipped rather than
     * counted as 0.
     */
    @Override
    public double ADTM(int month) throws Exception
    {
        double result=0;
        int days=0;
        for(int dow=0; dow<7; dow++)
        {
            double v = AWTM(month, dow+1);
            if(v>0.0)
            {
                result += v;
                days++;
            }
        }
        return days > 0 ? result/days : 0;
    }

    /**
     * Works like ADTM but over weekday slots only. If no weekday average is positive, days stays 0
     * and the double division yields NaN.
     */
    @Override
    public double AWTM(int month) throws Exception
    {
        double result=0.0;
        int days=0;
        for(int dow=0;dow<7; dow++)
            if(weekdays[dow])
            {
                double v= AWTM(month, dow+1);
                if(v>0.0)
                {
                    result += v;
                    days++;
                }
            }
        return result/days;
    }

    /**
     * Cell average, where sum() and days() cover the same slots. A filled cell therefore returns
     * its fill value, and an empty unfilled one returns 0.
     */
    @Override
    public double AWTM(int month, int dayOfWeek) throws Exception
    {
        DxM_84_Element d84 = volumes.data84[dayOfWeek-1][month];
        int days=d84.days();
        return d84.sum()/days;
    }

    @Override
    public double AWTTM(int month, int dayOfWeek) throws Exception
    {
        DxM_84_Element d84 = trucks.data84[dayOfWeek-1][month];
        int days=d84.days();
        return d84.sum()/days;
    }

    @Override
    public double ADT(int fromDay, int toDay) throws Exception
    {
        return -1;
    }

    /**
     * Mirrors AADT over the truck grid.
     */
    @Override
    public double AADTT() throws Exception
    {
        int months=0;
        double result=0;
        for(int m=0; m<12; m++)
        {
            double adtm = AADTTM(m);
            if(adtm > 0.0){
                result += adtm;
                months++;
            }
        }
        return months > 0 ? result / months : 0;
    }

    /**
     * Mirrors ADTM over the truck grid, skipping weekdays whose truck average is 0.
     */
    @Override
    public double AADTTM(int month) throws Exception
    {
        double result=0;
        int days=0;
        for(int dow=0; dow<7; dow++)
        {
            double v = AWTTM(month, dow+1);
            if(v>0.0)
            {
                result += v;
                days++;
            }
        }
        return days > 0 ? result/days : 0;
    }

    /**
     * Average volume in one hour for a 1-based weekday. A negative month pools all twelve months,
     * adding hour sums and real day counts separately before dividing. For example, January with 4
     * days summing 400 and February with 4 days summing 440 give 840/8 = 105. Returns 0 when there
     * are no real days.
     */
    @Override
    public double AADTDH(int month, int dayOfWeek, int hour) throws Exception
    {
        if(month < 0) // use annual
        {
            double value=0;
            int daysWithData=0;
            for(int m=0; m<12; m++)
            {
                daysWithData += volumes.data84[dayOfWeek-1][m].daysOfActualData;
                // Tests the running day total, but empty months add zero anyway, since profiles
                // hold real tallies only.
                if(daysWithData>0)
                {
                    double hp = volumes.data84[dayOfWeek-1][m].rawHourlyProfile[hour];
                    value+=hp;
                }
            }
            if(daysWithData >0)
                return value/daysWithData;
            else return 0.0;
        }
        else
        {
            int daysWithData=volumes.data84[dayOfWeek-1][month].daysOfActualData;
            if(daysWithData>0)
                return volumes.data84[dayOfWeek-1][month].rawHourlyProfile[hour]/daysWithData;
            else
                return 0.0;
        }
    }

    @Override
    public double AWT() throws Exception
    {
        return -1;
    }

    @Override
    public double error(double confidence) throws Exception
    {
        return -1;
    }

    /**
     * Pools every cell: total volume in this hour divided by total real days, so each cell weighs
     * by its day count.
     */
    @Override
    public double HourlyTrafficAlldays(int hour) throws Exception
    {
        double volume=0;
        int days=0;
        for(int m=0; m<12; m++)
            for(int dow=0; dow<7; dow++)
                if(volumes.data84[dow][m].daysOfActualData>0)
                {
                    volume+= volumes.data84[dow][m].rawHourlyProfile[hour];
                    days+= volumes.data84[dow][m].daysOfActualData;
                }

        if(days>0)
            return volume/days;
        else
            return 0.0;
    }

    /**
     * Same pooling, limited to the weekday slots.
     */
    @Override
    public double HourlyTrafficWeekdays(int hour) throws Exception
    {
        double volume=0;
        int days=0;
        for(int m=0; m<12; m++)
            for(int dow=0; dow<7; dow++)
                if(weekdays[dow])
                {
                    if(volumes.data84[dow][m].daysOfActualData>0)
                    {
                        volume+= volumes.data84[dow][m].rawHourlyProfile[hour];
                        days+= volumes.data84[dow][m].daysOfActualData;
                    }
                }

        if(days>0)
            return volume/days;
        else
            return 0.0;
    }

    /**
     * Prints one row per weekday with each month's five slots, separated by bars; slots never
     * written print 0.
     */
    public void debug(PrintStream out)
    {
        out.print("All traffic");
        for(int dow=0; dow<7; dow++)
        {
            for(int m=0; m<12; m++)
            {
                for(int i=0; i<5; i++)
                {
                    out.print(volumes.data84[dow][m].volumes[i]+" ");

                }
                out.print(" | ");out.flush();
            }
            out.println();
        }
       out.flush();

    }

    /**
     * Dumps per-weekday yearly sums, then per-cell sums and real day counts by month.
     */
    public void printHidden(PrintStream out) throws Exception
    {
        out.println("sumVolumeDayOfWeekInYear");
        for(int dayOfWeek=0; dayOfWeek<7; dayOfWeek++)
        {
            out.print(volumes.sumDayOfWeek(dayOfWeek)+" ");
        }
        out.println();

        //<editor-fold desc="sumVolumeDayOfWeekInMonth">

        out.println("sumVolumeDayOfWeekInMonth");
        for(int month=0; month<12; month++)
        {
            out.print(month+" ");
            for(int dow=0; dow<7; dow++)
            {
                out.print(volumes.data84[dow][month].sum()+" ");
            }
            out.println();
        }
        //</editor-fold>

        out.println("daysOfDataInMonth");
        for(int month=0; month<12; month++)
        {
            out.print(month+" ");
            for(int dow=0; dow<7; dow++)
            {
                out.print(volumes.data84[dow][month].daysOfActualData+" ");
            }
            out.println();
        }
    }

    /**
     * Calls the statistics in turn, so an exception from any of them stops the output at that
     * point.
     */
    public void printResults(PrintStream out) throws Exception
    {
        out.println("aadt = "+AADT());

        out.println("aadtt = "+AADTT());

        out.println("aawt = "+AAWT());

        for(int dayOfWeek=1; dayOfWeek<8; dayOfWeek++)
            out.println("aawt"+dayOfWeek+" = "+AAWT(dayOfWeek));

        for(int month=0; month<12; month++)
            out.println("adtm"+month+" = "+ADTM(month));

        for(int month=0; month<12; month++)
            out.println("awtm"+month+" = "+AWTM(month));

    }
}
