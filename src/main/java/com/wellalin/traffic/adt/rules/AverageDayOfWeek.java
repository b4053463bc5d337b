package com.wellalin.traffic.adt.rules;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.EstimatorRule;

/**
 * Fills each day's gaps with the average for its weekday across the year.
 */
public class AverageDayOfWeek extends EstimatorRule {

	@Override
	public String getName() {
		return "day of week estimate";
	}

	@Override
	protected int[] doPerform(AnnualTallyGrid grid) throws WimnetException {
		//get average day of week
		double[][] averagedays=grid.getAverageDaysOfWeek(0);
		//for each day
		for(int d=0;d<grid.getDaysInYear();d++){
			//fill in gaps with averages
			int dayofweek=grid.getDayOfWeek(d);
			// Day of week is 1-based, so it is shifted to index the averages array.
			grid.fillBlanksInDay(d,averagedays[dayofweek-1],(short)-1);
		}
		
		// Null means no list of changed days is reported.
		return null;
	}

}
