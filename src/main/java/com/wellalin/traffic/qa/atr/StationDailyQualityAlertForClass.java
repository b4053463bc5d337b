package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

/** An alert on classification data that makes use of the station QC checks. */
public abstract class StationDailyQualityAlertForClass extends QualityAlert {
    
    @Override
    public final AlertAffectedData getAffectedData() {
        return AlertAffectedData.CLASS;
    }
    
    @Override
	final public boolean affectsStation() {
		return true;
	}
    
	@Override
	final public boolean isTriggered() throws Exception {
	    // When either total or truck volume is zero, the class test is skipped and the alert does
	    // not trigger.
	    if (!this.shouldPerformClassTest()) return false;
		return isClassTriggered();
	}
	
    /**
     * Is this test triggered for an axle or class specific reason?
     * This method is only called if the station has both total and truck volume.
     */
    public abstract boolean isClassTriggered() throws Exception;
    
    protected boolean shouldPerformClassTest() {
        // Both volumes must be positive for the class test to run.
        return (this.getStationChecks().getTotalVolume() > 0) && (this.getStationChecks().getTruckVolume() > 0);
    }

}
