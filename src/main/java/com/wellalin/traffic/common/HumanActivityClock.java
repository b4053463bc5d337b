package com.wellalin.traffic.common;

import com.wellalin.traffic.ExtensionFrameworkComponent;
import com.ixnovia.math.time.SunriseSunset;

import java.util.GregorianCalendar;

/**
 * humans have activity clocks driven off their regular need to travel.
 * This records standard dates and variations with human activity.
 * In some countries the weekday to weekend changes.
 */
public abstract class HumanActivityClock implements ExtensionFrameworkComponent {

    /**
     * Stays null until init is called; isDaylightHour with a null latlng then throws
     * NullPointerException.
     */
    private double[] defaultLatlng;

    public final void init(double[] latlng) {
        this.defaultLatlng = latlng;
    }

    public abstract int weekStartsOn();

    /**
     *
     * @param wd
     * @return true if the day is a 'work day'
     */
    public abstract boolean isWeekday(GregorianCalendar wd);

    public abstract SeasonComputer getSeasonComputer();

    /**
     *
     * @param wd
     * @return true if the day is a 'non-work day'
     */
    public final boolean isWeekend(GregorianCalendar wd) {
        return !isWeekday(wd);
    }

    /**
     * is teh DOW a weekday in this country.
     *
     * @param dow
     * @return
     */
    public abstract boolean isWeekday(int dow);

    /**
     * is teh DOW a weekend day in this country.
     *
     * @param dow
     * @return
     */
    public final boolean isWeekend(int dow) {
        return !isWeekday(dow);
    }
    
    public final boolean isDaylightHour(double[] latlng, GregorianCalendar cal) {
        if (latlng == null) {
            // The array is shared, not copied, so later changes by the caller show up here.
            latlng = defaultLatlng;
        }

        // The offset is truncated to whole hours, so a zone offset of +5:30 is passed on as 5.
        int tz = (int)(TimeUtils.getOffset() / TimeUtils.MSEC_IN_HOUR);

        SunriseSunset ss = new SunriseSunset(
            latlng[0], 
            latlng[1] > 0 ? latlng[1] : 360 + latlng[1],
            cal.getTime(), 
            tz);

        return ss.isDaytime();
    }

    /** the functional name given as a geographical area where this applies 
     *  to some extent
     */
    @Override
    public final String getExtensionName() {return "Work Pattern";}

    /**
     * The name is fixed and isExtended is always true for every activity clock.
     */
    @Override
    public final boolean isExtended() {
        return true;
    }
}
