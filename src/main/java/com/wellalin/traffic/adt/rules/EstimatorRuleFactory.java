/*
 * Static creators that each build a new EstimatorRule for averaging by day of week, clearing
 * partial days, attaching profiles or applying period factors. Callers get new instances and do
 * not construct the rule classes themselves.
 */
package com.wellalin.traffic.adt.rules;

import com.wellalin.traffic.adt.EstimatorRule;

public class EstimatorRuleFactory {
    public static EstimatorRule averageDayOfWeek() {
        EstimatorRule result = new AverageDayOfWeek();
        return result;
    }

    public static EstimatorRule clearPartialDays(int minhours) {
        return new RemoveDaysWithInadequateHours(minhours);
    }

    public static EstimatorRule useProfiles(double weekdayProfile[], double weekdayScale, double weekendProfile[], double weekendScale, int minhours) {
        return new AttachWeekdayWeekendProfile(weekdayProfile, weekdayScale, weekendProfile, weekendScale, minhours);
    }
	
    /**
     * This method returns the concrete ApplyPeriodicFactors type, unlike the others, which return
     * EstimatorRule.
     */
    public static ApplyPeriodicFactors applyPeriodFactors(double monthlyFactors[],double dailyFactors[]){
        return new ApplyPeriodicFactors(monthlyFactors,dailyFactors);
    }
    
}
