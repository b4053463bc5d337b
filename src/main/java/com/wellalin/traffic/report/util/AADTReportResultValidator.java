/*
 * Decides whether an AADT result should carry warnings or errors. The only check that can fire is
 * a lane-level warning, raised by setLaneResult when a published AADT already exists for the
 * lane's location and end year. Every site-level and error query returns false. setSiteResult only
 * stores the site result.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.adt.FromPublicationsEstimator;
import com.wellalin.traffic.report.cache.ReportCacheItem;

public class AADTReportResultValidator {
	
	private AADTReportResultSiteLevel siteLevel;
	private boolean hasExistingLaneResult = false;
	
	public AADTReportResultValidator() {
		
	}
	
	public void setSiteResult(ReportCacheItem results, AADTReportResultSiteLevel siteLevel) throws Exception {
		this.siteLevel = siteLevel;
	}
	
	public void setLaneResult(AADTReportResult reportresult, AADTReportResult lastreportresult) throws Exception {
		FromPublicationsEstimator est = new FromPublicationsEstimator();
		// Looks up the publication for the lane's location and end year.
		AADTReportResult currentreportresult = est.getPublication(reportresult.getLocId(), reportresult.getEndYear(), 0);
		// An existing result means a first AADT value that is neither zero nor NaN.
		hasExistingLaneResult = currentreportresult.AADT()[0] != 0 && !Double.isNaN(currentreportresult.AADT()[0]);
		
	}
	
	public boolean hasSiteLevelErrorsOrWarnings() {
		return hasSiteLevelErrors() || hasSiteLevelWarnings();
	}
	
	public boolean hasSiteLevelWarnings() {
		return false;
	}

	public boolean hasSiteLevelErrors() {
		return false;
	}
	
	public boolean hasLaneLevelErrorsOrWarnings() {
		return hasLaneLevelErrors() || hasLaneLevelWarnings();
	}
	
	public boolean hasLaneLevelWarnings() {
		return hasExistingLaneResult();
	}

	public boolean hasLaneLevelErrors() {
		return false;
	}

	public boolean hasExistingLaneResult() {
		return hasExistingLaneResult;
	}

}
