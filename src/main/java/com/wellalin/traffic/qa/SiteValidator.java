/*
 * Checks one traffic monitoring station against station QC checks. isValid runs a fixed list of
 * six checks in order and returns false at the first one that fails. failedTest runs any single
 * check, but always reports NO_PRIMARY_REG and WRONG_REGION as passed. The no-argument constructor
 * leaves the station unset until setSite is called.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.TrafficMonitoringStation;

public class SiteValidator {
    
    private TrafficMonitoringStation site;
    
    public SiteValidator() {
    }

    public SiteValidator(TrafficMonitoringStation station) throws Exception  {
      setSite(station);
    }
    
    /**
     * A null station is rejected with a NullPointerException, leaving the current site unchanged.
     */
    public void setSite(TrafficMonitoringStation value) throws Exception  {
      if (value == null)
        throw new NullPointerException("station");
      this.site = value;
    }

    public TrafficMonitoringStation getSite() {
      return this.site;
    }
    
    /**
     * The region checks are absent from this list, so isValid never evaluates them.
     */
    private final EnumStationQcChecks[] allchecks = new EnumStationQcChecks[] {
		EnumStationQcChecks.DUPLICATE_CHANNEL,  
		EnumStationQcChecks.DUPLICATE_LANE, 		
		EnumStationQcChecks.MISSING_DIR, 			
		EnumStationQcChecks.MISSING_LANE, 			
		EnumStationQcChecks.INVALID_SPEED,  
		EnumStationQcChecks.PERM_HAS_PARENT,
    };
    
    public boolean isValid() {
    	for (EnumStationQcChecks qc : allchecks) {
    		if (qc.isInvalid(site, null)) return false;
    	}
        return true;
    }
    
    public boolean failedTest(EnumStationQcChecks check)   {
    	// Any check not listed in the switch falls through to isInvalid against the stored site.
    	switch (check) {
    	case NO_PRIMARY_REG: 
    		    return false;
    	case WRONG_REGION: 
    		    return false;
    	}
        return check.isInvalid(site, null);
    }        

}
