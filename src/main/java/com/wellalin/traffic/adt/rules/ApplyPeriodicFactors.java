/*
 * Scales a grid in place, first by one factor per month and then by one factor per weekday. Both
 * arrays are kept by reference exactly as the constructor receives them.
 */
package com.wellalin.traffic.adt.rules;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.EstimatorRule;

public class ApplyPeriodicFactors extends EstimatorRule {

    private double monthlyFactors[];
    private double dailyFactors[];

    public ApplyPeriodicFactors(double monthlyFactors[], double dailyFactors[]) {
        this.monthlyFactors=monthlyFactors;
        this.dailyFactors=dailyFactors;
    }
	
	@Override
	public String getName() {
		return "apply monthly and weekday factors";
	}

	@Override
	protected int[] doPerform(AnnualTallyGrid result) throws WimnetException {		
		// Months are indexed 0 to 11, and each month spans up to the first day of the next, so
		// monthlyFactors needs at least 12 entries.
		for(int i=0;i<12;i++){
			int startDay=result.getFirstDayInMonth(i);
			int endDay=result.getFirstDayInMonth(i+1);
			result.applyFactor(startDay, endDay, monthlyFactors[i]);
		}
        
        for(int i=0;i<result.getDaysInYear();i++){            
            // getDayOfWeek is 1-based here, so the -1 maps it onto dailyFactors, which needs 7
            // entries.
            result.applyFactor(i, dailyFactors[result.getDayOfWeek(i)-1]);
        }
        // An empty array is returned rather than a list of changed days.
        return new int[0];
	}

       

    
    
}
