/*
 * Rates how much a holiday affects one day. A date inside a rule of the holiday time filter yields
 * the rule's description, with weight 1.0 on weekdays and 0.1 on weekends. The static entry point
 * gets the filter and clock from the application service and then delegates.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.WimnetWebHelper;

import java.util.GregorianCalendar;

public class HolidayInfluence {

    public static HolidayInfluenceValue lookupInfluence_ThisIsPox(long date) throws Exception {
        String holidayTF = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_Holidays();
        TimeFilter hols = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameAndObjectId(holidayTF, "-", TimeFilterGroupLevel.WORLD);
        HumanActivityClock hac = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getHumanActivityClock();
        // An instance is needed because HolidayInfluenceValue is an inner, non-static class.
        HolidayInfluence holidayInf = new HolidayInfluence();
        return holidayInf.getSingleDayHolidayInfluence(date, hols, hac);
    }

    public HolidayInfluenceValue getSingleDayHolidayInfluence(long date, TimeFilter holidays, HumanActivityClock hac) {

        if ((holidays == null) || (hac == null)) {
            return null;
        }

        GregorianCalendar d = TimeUtils.newCalendar(date);

        TimeFilterRule rule = holidays.insideRule(date);
        if (rule == null) {
            // A date outside every rule gives null, not a zero influence.
            return null;
        }
        HolidayInfluenceValue result = new HolidayInfluenceValue();
        result.cause = rule.getDescription();
        // A day that is neither keeps 0.0, so isInfluenced is false despite the matching rule.
        if (hac.isWeekday(d)) {
            result.influence = 1.0;
        } else if (hac.isWeekend(d)) {
            result.influence = 0.1;
        }

        return result;
    }

    public class HolidayInfluenceValue {

        public double influence; //between 0 and 1

        public boolean isInfluenced() {
            return influence > 0.0;
        }

        public String cause;
    }
}
