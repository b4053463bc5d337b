/*
 * Passes vehicles, tallies and other timed objects only when their hour of day is switched on in a
 * 24-slot table. Vehicles and other objects get their hour from their timestamps through one
 * reused calendar, while tallies supply their own hour.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class HourOfDayFilter extends VehicleFilter {

    private boolean[] hourOfDay;
    private GregorianCalendar gc = TimeUtils.newCalendar();

    /**
     * By default every hour is on, so everything passes.
     */
    public HourOfDayFilter() {
        hourOfDay = new boolean[24];
        setAllHours(true);
    }

    public HourOfDayFilter(int from, int to, boolean onOff) {
        hourOfDay = new boolean[24];
        setHoursBetween(from, to, onOff);
    }

    public void setHourOfDay(int hourIndex, boolean onOff) {
        try {
            hourOfDay[hourIndex] = onOff;
        } catch (Exception ignored) {
            // out of bounds
        }
    }

    /**
     * The range is inclusive and every hour outside it gets the opposite value; e.g. (7, 9, true)
     * turns on 7, 8 and 9 and turns off the rest. Hours outside 0–23 are skipped.
     */
    public void setHoursBetween(int hourFrom, int hourTo, boolean onOff) {
        setAllHours(!onOff);
        for(int h=hourFrom; h<hourTo+1; h++) {
            this.setHourOfDay(h, onOff);
        }
    }

    public void setAllHours(boolean onOff) {
        for(int h=0; h<hourOfDay.length; h++) {
            hourOfDay[h]=onOff;
        }
    }

    public boolean getHourOfDay(int h) {
        return hourOfDay[h];
    }

    @Override
    public boolean doFilterOther(Object wo) throws Exception {

        if(wo instanceof WimnetObject) {
            WimnetObject wimnetObject = WimnetObject.class.cast(wo);
            gc.setTimeInMillis(wimnetObject.getTime());
            int hour = gc.get(Calendar.HOUR_OF_DAY);
            return hourOfDay[hour];
        }
        // Objects that are not timed pass unchanged.
        return true;
    }

    @Override
    public boolean doFilter(Vehicle veh) throws Exception {
        gc.setTimeInMillis(veh.getTime());
        int hour = gc.get(Calendar.HOUR_OF_DAY);
        return hourOfDay[hour];
    }

    @Override
    public boolean doFilter(WimnetTally tly) throws Exception {

        return hourOfDay[tly.getHour()];
    }
}
