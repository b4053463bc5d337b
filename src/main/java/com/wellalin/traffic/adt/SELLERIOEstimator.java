/*
 * Estimator registered under the sellerio id that supplies no default properties or coverage
 * checker. Its estimate step walks each weekday and month, replacing negative hourly monthly
 * averages with the annual figure, and its prediction is an empty grid.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Properties;

/*
 * Estimator following the SELLERIO method; not yet complete.
 */

public class SELLERIOEstimator extends Estimator {
	

	public SELLERIOEstimator() {
		// getEstimator overwrites this name with the id it was asked for.
		this.setName("SELLERIO Estimator");
	}

	@Override
	public Properties getDefaultProperties() {
		Properties result = new Properties();
		return result;
	}

	@Override
	public String getDefaultDataCoverageChecker() {
		return null;
	}

	@Override
	protected void doEstimate(AnnualTallyGrid result, TimeFilter existing, TrafficMonitoringStation site, LoggingPosition lp, int endYear, int startMonth) throws Exception {		
		// avg is used because we're calculating per-hour averages.
		
		double[][]averageAnnualDay= new double[7][];
		// Days are passed to the grid as 1 to 7, so dow 0 becomes day 1.
		for (int dow=0;dow<7;dow++) {
			averageAnnualDay[dow] = result.getAverageDay(dow+1,1);					
			for (int month=0;month<12;month++) {
				AnnualTallyGrid.DayOfWeekHours wvacc = result.calculateDayOfWeekHoursInMonth(month,1);
				double[]averageMonthlyDay = wvacc.getAverageDay(dow+1, false);
				for (int h=0;h<24;h++) {
					// A negative hourly value is treated as missing and takes the annual value for
					// the same weekday and hour.
					if (averageMonthlyDay[h]<0) {
						averageMonthlyDay[h]=averageAnnualDay[dow][h];
					}
				}		
			}			
		}
	}

	@Override
	public AnnualTallyGrid predict(int endYear, int startMonth, int locid) throws Exception {
		// Returns a fresh grid for the requested period; the location id plays no part.
		return new AnnualTallyGrid(endYear, startMonth);
	}	

	@Override
	public String getVersion() {
		return "UNFINISHED";
	}	

}
