/*
 * Station-level alert that fires when the station checks report no data for the period. Its test
 * defers entirely to hasNoData() on the station checks, and its message, description and algorithm
 * text are fixed strings. It is marked as affecting the station and its volume data.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

/**
 * No data
 */
public class no_data extends QualityAlert {

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#checksStation()
	 */
	@Override
	public boolean checksStation() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#affectsStation()
	 */
	@Override
	public boolean affectsStation() {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#isTriggered()
	 */
	@Override
	public boolean isTriggered() throws Exception {
		// The result of hasNoData() is the whole test; no benchmark is involved, so this alert has
		// no afterSetBenchmarks step.
		return getStationChecks().hasNoData();
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#interpret()
	 */
	@Override
	public QualityAlert.QAInterpretation interpret() throws Exception {
		return new QualityAlert.QAInterpretation("No data", "No data was recorded during this period");
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Check data exists for the day";
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAlgorithm()
	 */
	@Override
	public void getAlgorithm(AlgorithmInfo result) {
		result.lines.add("Check if any data has been collected");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAffectedData()
	 */
	@Override
	public AlertAffectedData getAffectedData() {
		return AlertAffectedData.VOLUME;
	}
}
