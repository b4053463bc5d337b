package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

/**
 * Test for a WIM station where station checks are not applicable. 
 *
 */
public abstract class StationDailyQualityAlertForWIM extends QualityAlert {
	
    @Override
    public AlertAffectedData getAffectedData() {
        return AlertAffectedData.WIM;
    }
    
    @Override
	final public boolean checksStation() {
		return false;
	}
    
	@Override
	final public boolean affectsStation() {
		// A subclass may still override checksLocation and affectsLocation, but these two station
		// methods are fixed.
		return false; // because we only use 'location' data
	}

}
