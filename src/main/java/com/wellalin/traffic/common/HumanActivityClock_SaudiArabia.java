/*
 * Work-week clock where Thursday and Friday are the non-work days and weeks start on Saturday; the
 * calendar overload passes DAY_OF_WEEK to the int overload, and seasons use the northern
 * hemisphere computer.
 */
package com.wellalin.traffic.common;

import java.util.GregorianCalendar;

public class HumanActivityClock_SaudiArabia extends HumanActivityClock {

    @Override
    public int weekStartsOn() {
        return GregorianCalendar.SATURDAY;
    }

    @Override
    public boolean isWeekday(GregorianCalendar cal) {
        return isWeekday(cal.get(GregorianCalendar.DAY_OF_WEEK));
    }

    @Override
    public boolean isWeekday(int dow) {
        // Saturday and Sunday to Wednesday count as work days.
        return dow != GregorianCalendar.THURSDAY
            && dow != GregorianCalendar.FRIDAY;
    }

    @Override
    public String getExtensionDescription() {
        return "Saudi Arabia, Yeman, Oman";
    }

    @Override
    public SeasonComputer getSeasonComputer() {
        return new HumanActivityClock_WesternWorld.NorthernHemisphereSeasonComputer();
    }
}
