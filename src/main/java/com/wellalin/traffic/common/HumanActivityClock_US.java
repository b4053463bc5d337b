/*
 * Western world clock whose weeks start on Sunday, keeping its parent's weekday and season rules.
 */
package com.wellalin.traffic.common;

import java.util.GregorianCalendar;

public class HumanActivityClock_US extends HumanActivityClock_WesternWorld {

    @Override
    public int weekStartsOn() {
        return GregorianCalendar.SUNDAY;
    }

    @Override
    public final String getExtensionDescription() {
        return "Western World - US";
    }
}
