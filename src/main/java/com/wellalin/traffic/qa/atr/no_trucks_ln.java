/*
 * Per-lane counterpart of the station truck check: it fires when one lane's truck fraction is zero
 * or less. The test reads getLocationChecks() for the lane being checked, and the message names
 * that lane and its direction through LocationLabeling.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.QualityAlert;
import com.wellalin.traffic.tagext.laf.LocationLabeling;

/**
 * No trucks per lane
 */
public class no_trucks_ln extends StationDailyQualityAlertForClass 
{	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#checksStation()
	 */
	@Override
	public boolean checksStation() {
		return false;
	}

	@Override
	public boolean isClassTriggered() throws Exception {
		return getLocationChecks().getTruckFraction() <= 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#interpret()
	 */
	@Override
	public QualityAlert.QAInterpretation interpret() throws Exception {
		StringBuilder details = new StringBuilder();
		try {
			// Builds the lane-direction label from the lane number and direction code; if that
			// throws, the details are left empty and the headline is still returned.
			details.append(LocationLabeling.toLaneDirString(getLocationChecks().getLaneAsInt(), getLocationChecks().getDirection()));
		} catch (Exception e) {
			
		}
		
		return new QualityAlert.QAInterpretation("No truck data in the lane", details.toString());
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Check truck data exists for the day in one lane";	
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAlgorithm()
	 */
	@Override
	public void getAlgorithm(AlgorithmInfo result) {
		result.lines.add("Check if the fraction of trucks across the lane is zero");
	}
}
