/*
 * Records the spacing of each vehicle's third axle (zero-based index 2) against its timestamp in a
 * time series binned by whole days. It returns the series wrapped as a histogram-list result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.ixnovia.math.TimeSeries;

import java.util.GregorianCalendar;

/**
 * TandemDriveSpacingFilter collects the spacing of the third axle of each vehicle into a day-binned time series.
 */
class TandemDriveSpacingFilter extends VehicleFilter  
{
    private TimeSeries result; // object that summarizes the spacings

    public TandemDriveSpacingFilter(long from, long to, int daybinwidth, int target_vehicle_axles, int targe_vehicle_groups) throws Exception
    {
        GregorianCalendar gc = TimeUtils.newCalendar(from);
        TimeUtils.resetMidnight(gc);
        from = gc.getTimeInMillis();
        gc.setTimeInMillis(to);
        TimeUtils.resetMidnight(gc);
        to = gc.getTimeInMillis();
        // Both ends move to midnight, and the end is pushed one bin past the last day so that day
        // is covered. With a 7-day width, Monday 10:00 to Wednesday 15:00 becomes Monday 00:00 to
        // the following Wednesday 00:00. An end not after the start gives one bin.
        if (to > from)
            to += (TimeUtils.MSEC_IN_DAY*daybinwidth);
        else
            to = from + TimeUtils.MSEC_IN_DAY*daybinwidth;
        if (daybinwidth <= 0)
            ThrowWimnetException.binWidthNotAllowed(daybinwidth, 0, Integer.MAX_VALUE);
        result = new TimeSeries(from, to, daybinwidth, 0, 4, 2);
    }

    public boolean doFilter(Vehicle veh)
    {
        result.add(veh.getTime(), veh.getAxle(2).getSpacing());
        return false;
    }

    public HistogramListReportResult getResult() 
    {
        return new HistogramListReportResult(result);
    }
    
} // TandemDriveSpacingFilter
