/*
 * Station-level class alert that fires when the station's truck fraction is zero or less. It
 * overrides isClassTriggered rather than isTriggered, and answers true from
 * shouldPerformClassTest.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.QualityAlert;

/**
 * No trucks
 */
public class no_trucks extends StationDailyQualityAlertForClass {

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#checksStation()
	 */
	@Override
	public boolean checksStation() {
		return true;
	}

	@Override
	public boolean isClassTriggered() throws Exception {
		// Reads the station checks, not a single lane; the <= 0 comparison also catches a negative
		// fraction.
		return getStationChecks().getTruckFraction() <= 0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#interpret()
	 */
	@Override
	public QualityAlert.QAInterpretation interpret() throws Exception {
		return new QualityAlert.QAInterpretation("No truck data", "No truck data was recorded during this period");
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Check truck data exists for the day";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAlgorithm()
	 */
	@Override
	public void getAlgorithm(AlgorithmInfo result) {
		result.lines.add("Check if the fraction of trucks across the station is zero");
	}
	
	@Override
	protected boolean shouldPerformClassTest() {
		return true;
	}	
}
