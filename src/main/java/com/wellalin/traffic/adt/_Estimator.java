/*
 * Base for AADT estimators. Both public estimate entry points can first run a coverage checker,
 * looked up through ADTFactory by name, and then hand off to the subclass's doEstimate. The first
 * passes no invalid-days filter. The second supplies a fresh location-level filter when none is
 * given.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Properties;

public abstract class _Estimator {

    private String name;

    public void setName(String name) {
    	this.name = name;
    }
    
	public String getName() {
		return this.name;
	}
	
	public final void estimate(AnnualTallyGrid result, TrafficMonitoringStation site, LoggingPosition lp, int year, String coverageChecker) throws Exception
    {
		// The check runs before doEstimate, so an exception from it stops the estimate.
		if (coverageChecker != null) 
			ADTFactory.getCoverageChecker(coverageChecker).assertEnoughData(result, lp);
		doEstimate(result, null, site, lp, year);
    }
	
	public final void estimate(AnnualTallyGrid result, TimeFilter existinginvaliddays, TrafficMonitoringStation site, LoggingPosition lp, int year, String coverageChecker) throws Exception
	{
		// Unlike in the other overload, doEstimate here never receives a null filter.
		if (existinginvaliddays==null) existinginvaliddays = new TimeFilter("invaliddays", TimeFilterGroupLevel.LOCATION);
		if (coverageChecker != null) 
			ADTFactory.getCoverageChecker(coverageChecker).assertEnoughData(result, lp);
	    doEstimate(result, existinginvaliddays, site, lp, year);
	}

	/**
	 * Null means no coverage check is run by default.
	 */
	public String getDefaultDataCoverageChecker() {
		return null;
	}
	
	
    protected abstract void doEstimate(AnnualTallyGrid result, TimeFilter existinginvaliddays, TrafficMonitoringStation site, LoggingPosition lp, int year) throws Exception;
    
    public abstract AnnualTallyGrid predict(int fromYear, int toYear) throws Exception;
    
    public abstract Properties getDefaultProperties();
    
	public String getVersion() {
		return "n/a";
	};
}
