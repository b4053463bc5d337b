package com.wellalin.traffic.adt;

import com.wellalin.traffic.adt.rules.EstimatorRuleFactory;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Properties;

/**
 * Estimate using average over same day-of-week
 * 
 */
public class SimpleEstimator extends Estimator {

	@Override
	public String getVersion() {
		return "alpha";
	}

	@Override
	public Properties getDefaultProperties() {
		return new Properties();
	}

	@Override
	public String getDefaultDataCoverageChecker() {
		return null;
	}

	/**
	 * Override the core estimation algorithm. This version does not extract
	 * additional parameters from the LoggingPosition entity.
	 */
	@Override
	public void doEstimate(AnnualTallyGrid result, TimeFilter existing, TrafficMonitoringStation site,
			LoggingPosition lp, int endYear, int startMonth) throws Exception {

		// before error checking, remove anything that isn't accepted by the
		// time filter
		if (existing != null && existing.size() > 0) {
			// Days the filter rejects are cleared before the rule runs, so they are estimated
			// instead of kept.
			for (int day = 0; day < result.getDaysInYear(); day++) {
				if (!existing.doFilter(result.getTime(day))) {
					result.clearDay(day);
				}
			}
		}

		// The rule works only on the grid passed in, so site, lp, endYear and startMonth have no
		// effect here.
		EstimatorRuleFactory.averageDayOfWeek().perform(result);
	}

	/**
	 * Build whole data set from scratch using average day-of-week.
	 */
	@Override
	public AnnualTallyGrid predict(int endYear, int startMonth, int locid)
			throws Exception {
		// Starts from a freshly built grid, so locid does not affect the result.
		AnnualTallyGrid result = new AnnualTallyGrid(endYear, startMonth);
		EstimatorRuleFactory.averageDayOfWeek().perform(result);
		return result;
	}

}
