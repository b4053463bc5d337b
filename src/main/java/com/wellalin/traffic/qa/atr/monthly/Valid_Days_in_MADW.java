/*
 * For each weekday 1 to 7 of the current month, counts the days on which every location has all 24
 * hours. Any weekday below the benchmark minimum gets an error tagged with its weekday number; the
 * previous year is not read.
 */
package com.wellalin.traffic.qa.atr.monthly;

import com.wellalin.traffic.qa.QCBenchmarks;

public class Valid_Days_in_MADW extends MonthlyQCRuleExec {

	@Override
	public void execute(MonthlyQCRuleBenchmarks monthlyBenchmarks, QCBenchmarks benchmarks, StandardMonthlyQualityMetrics currentYear, StandardMonthlyQualityMetrics previousYear, MonthlyQCRuleError result) {
		for (int dow=1;dow<8;dow++) {
			StandardMonthlyQualityMetrics.DayOfWeekData dowd = currentYear.getDOW(dow);
			int daysWithComplete24Hours = dowd.getDaysWithComplete24Hours();
			if (daysWithComplete24Hours< monthlyBenchmarks.getCompleteDaysOfValidCountsForMADWCalculation()) {
				result.addError(DOW[dow-1]+" has only "+daysWithComplete24Hours+" complete days", dow);
			}
		}
	}

}
