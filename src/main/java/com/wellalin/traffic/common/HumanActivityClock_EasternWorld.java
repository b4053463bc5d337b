/*
 * Work-week clock where Friday and Saturday are the non-work days and weeks start on Sunday; the
 * calendar overload reads DAY_OF_WEEK and passes it to the int overload, so both give the same
 * answer, and seasons come from the northern hemisphere computer.
 */
package com.wellalin.traffic.common;

import java.util.GregorianCalendar;

public class HumanActivityClock_EasternWorld extends 
    HumanActivityClock {
    
    @Override
    public int weekStartsOn() {
        return GregorianCalendar.SUNDAY;
    }

    /**
     *
     * @param cal
     * @return true if the day is a 'work day' (sun-thu)
     */
    @Override
    public boolean isWeekday(GregorianCalendar cal) {
        return isWeekday(cal.get(GregorianCalendar.DAY_OF_WEEK));
    }

    @Override
    public boolean isWeekday(int dow) {
        // Sunday to Thursday count as work days, and the inherited isWeekend is the negation of
        // this test.
        return dow != GregorianCalendar.FRIDAY
            && dow != GregorianCalendar.SATURDAY;
    }

    @Override
    public String getExtensionDescription() {
        return "Arabian Gulf countries";
    }

    @Override
    public SeasonComputer getSeasonComputer() {
        return new HumanActivityClock_WesternWorld.NorthernHemisphereSeasonComputer();
    }
}
