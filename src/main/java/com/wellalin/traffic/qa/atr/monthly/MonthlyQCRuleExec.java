package com.wellalin.traffic.qa.atr.monthly;

import com.wellalin.traffic.qa.QCBenchmarks;

/**
 * The check of one monthly quality control rule on the metrics of a month of a continuous count
 * station, compared with the same month of the previous year.
 */
public abstract class MonthlyQCRuleExec {

	/** Day names by day of week, Sunday first (Calendar.SUNDAY - 1 is 0). */
	protected static final String[] DOW = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	/**
	 * Adds an error to the result for each failure of the rule; a result left empty means the
	 * month passes.
	 */
	public abstract void execute(MonthlyQCRuleBenchmarks monthlyBenchmarks, QCBenchmarks benchmarks, StandardMonthlyQualityMetrics currentYear,
			StandardMonthlyQualityMetrics previousYear, MonthlyQCRuleError result);
}
