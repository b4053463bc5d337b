/*
 * Base for estimators that fill an AnnualTallyGrid for a station, year and start month. Both
 * estimate entry points first run the named coverage checker when a name is given, so an exception
 * from it stops the estimate before doEstimate runs. The two differ only in the invalid-days
 * filter they hand on.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Properties;

public abstract class Estimator {
	private String name;

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	public final void estimate(AnnualTallyGrid result, TrafficMonitoringStation site, LoggingPosition lp, int endYear, int startMonth, String coverageChecker) throws Exception {
		if (coverageChecker!=null) ADTFactory.getCoverageChecker(coverageChecker).assertEnoughData(result,lp);
		// This overload passes no filter at all to doEstimate.
		doEstimate(result,null, site,lp, endYear, startMonth);
	}
	public final void estimate(AnnualTallyGrid result, TimeFilter existinginvaliddays, TrafficMonitoringStation site, LoggingPosition lp, int endYear, int startMonth, String coverageChecker) throws Exception {
		// A null filter becomes a fresh location-level invaliddays filter, so this overload always
		// hands doEstimate a non-null filter.
		if (existinginvaliddays==null) existinginvaliddays = new TimeFilter("invaliddays",TimeFilterGroupLevel.LOCATION);
		if (coverageChecker!=null) ADTFactory.getCoverageChecker(coverageChecker).assertEnoughData(result,lp);
		doEstimate(result,existinginvaliddays, site,lp, endYear, startMonth);
	}
	public String getDefaultDataCoverageChecker(){
		return null;
	}
	protected abstract void doEstimate(AnnualTallyGrid result, TimeFilter existinginvaliddays, TrafficMonitoringStation site, LoggingPosition lp, int endYear, int startMonth) throws Exception ;
	
	/*
	 * Predicts the annual grid for the given year and location.
	 */
	public abstract AnnualTallyGrid predict(int endYear, int startMonth, int canext) throws Exception ;
	
	public abstract Properties getDefaultProperties();
	public String getVersion(){
		return "n/a";
	}
}
