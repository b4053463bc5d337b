/*
 * Writes UniData regular files of hourly volumes. beforeOpen writes the *BEGIN header without a
 * line end. Each doFilter call appends one six-character volume and starts a new time-stamped line
 * every twelve hours. beforeClose ends the last line and writes the *END header.
 */
package com.caldelin.wim.unidata;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UniDataConsumer extends VehicleConsumer
{
    private SimpleDateFormat sdf = null;
    private int period = 60; // minutes
    /**
     * Stays -1 until the first tally arrives; afterwards it holds that tally's hour of day.
     */
    private int firstHour = -1;

    public UniDataConsumer()
    {
        super(2, false);
    }

    @Override
    protected void beforeOpen() throws Exception
    {
        sdf = UniDataUtils.newRegularSDF();

        // write file header
        print("*BEGIN  0  " + UniDataUtils.pad(Integer.toString(getSite().getId()), 6) + "   5   " + period);
    }

    @Override
    protected void beforeClose() throws Exception
    {
        println();
        // write file end
        print("*END    0  " + UniDataUtils.pad(Integer.toString(getSite().getId()), 6) + "   5   " + period);
        println();
    }

    @Override
    public boolean doFilter(WimnetTally tly)
    {
        int numberOfValues = 60 / period;

        int hour = tly.getHour();
        
        if (firstHour == -1)
        {
            firstHour = hour;
            
            printLineStart(tly.getTime());
        }
        // start a new line every 12 hours
        else if (hour == firstHour || hour + 12 == firstHour || firstHour + 12 == hour)
        {
            // print the time at the start of the line
            printLineStart(tly.getTime());
        }

        printRecord(tly.getVehCount());

        return true;
    }

    /**
     *
     * @param time the time
     *
     */
    private void printLineStart(long time)
    {
        // The line break comes first, which also ends the header line or the previous row.
        println();
        print(sdf.format(new Date(time)));
    }

    /**
     *
     * @param tly the tallied volume
     *
     */
    private void printRecord(int tly)
    {
        print(UniDataUtils.pad(Integer.toString(tly), 6));
    }
}
