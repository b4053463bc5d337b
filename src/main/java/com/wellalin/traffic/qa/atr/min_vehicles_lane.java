/*
 * Flags a lane whose daily vehicle total is at or below a configured minimum. The minimum is read
 * once from the benchmarks in afterSetBenchmarks, and both isTriggered and interpret compare it
 * with the lane total from getLocationChecks(). The alert tests a single lane rather than the
 * station, but it reports itself as affecting the station and marks volume as the affected data.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

/**
 * Minimum vehicles per lane
 */
public class min_vehicles_lane extends QualityAlert 
{	
	/**
	 * Lane minimum; stays 0 until afterSetBenchmarks has run.
	 */
	private int MIN_VEHICLES_LANE;
	
	@Override
	protected void afterSetBenchmarks() throws Exception {
		MIN_VEHICLES_LANE = benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.min_veh_lane);
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Minimum vehicles per lane";
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#checksStation()
	 */
	@Override
	public boolean checksStation() {
		return false;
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
		// The bound is inclusive, so with a benchmark of 10 a total of exactly 10 still triggers.
		return (getLaneDailyTotal() <= MIN_VEHICLES_LANE);
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#interpret()
	 */
	@Override
	public QualityAlert.QAInterpretation interpret() throws Exception {
		StringBuilder details = new StringBuilder();
		// Read outside the try, so the headline (for example "Too few vehicles 7") carries the
		// total even if building the details fails.
		int val = getLaneDailyTotal();
		try {
			details.append("Current: ");
			details.append(val);
			details.append(" Benchmark: ");
			details.append(MIN_VEHICLES_LANE);
		} catch (Exception ex) {
			
		}
		
		return new QualityAlert.QAInterpretation("Too few vehicles " + val, details.toString());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAlgorithm()
	 */
	@Override
	public void getAlgorithm(AlgorithmInfo alg) {
		alg.addSingleQCRef(QCBenchmarkParamEnum.min_veh_lane);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAffectedData()
	 */
	@Override
	public AlertAffectedData getAffectedData() {
		return AlertAffectedData.VOLUME;
	}

	/**
	 * Get total daily volume
	 * @return
	 */
	private int getLaneDailyTotal() 
	{
		return getLocationChecks().getTotalVolume();
	}
}
