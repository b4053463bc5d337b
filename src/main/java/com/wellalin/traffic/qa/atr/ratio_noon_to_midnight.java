/*
 * Flags a lane whose noon-hour volume is out of proportion to its midnight-hour volume. Hours 0
 * and 12 of the lane's hourly volumes give the ratio noon over midnight, which must lie between
 * the min and max benchmarks loaded in afterSetBenchmarks. Days with 200 vehicles or fewer, or
 * with a zero in either of those hours, are exempt. Only the minimum benchmark decides whether the
 * check is on.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

/**
 * Ratio - Noon to Midnight
 */
public class ratio_noon_to_midnight extends QualityAlert 
{
	/**
	 * Lane totals at or below this are not tested.
	 */
	private static final int KLUDGE_RULE = 200;
	private double MIN_NOON_TO_MIDNIGHT_RATIO = 0.0;
	private double MAX_NOON_TO_MIDNIGHT_RATIO = 0.0;
	
	@Override
	protected void afterSetBenchmarks() throws Exception {
		MIN_NOON_TO_MIDNIGHT_RATIO = benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.noontomidnightratiomin);
		MAX_NOON_TO_MIDNIGHT_RATIO = benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.noontomidnightratiomax);	
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getDescription()
	 */
	@Override
	public String getDescription() 
	{
		return "Check ratio of noon to midnight is within tolerance";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#checksStation()
	 */
	@Override
	public boolean checksStation() 
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#affectsStation()
	 */
	@Override
	public boolean affectsStation() 
	{
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#isTriggered()
	 */
	@Override
	public boolean isTriggered() throws Exception 
	{
		if (getLocationChecks().getTotalVolume() <= KLUDGE_RULE)
			return false;
		
		// Returning early when either hour is zero keeps the ratio finite, and it stops a day with
		// zero noon traffic from always falling below the minimum.
		double midnightVolume = getLocationChecks().volumes[0];
		double noonVolume = getLocationChecks().volumes[12];
		if (midnightVolume == 0 || noonVolume == 0)
			return false;	
			
		double noonToMidnight = getNoonToMidnightRatio();
		
		boolean minRule = false;
		boolean maxRule = false;
		
		// Each bound is skipped when it is set to -1. For example, noon 300 over midnight 20 gives
		// 15, which triggers against a maximum of 12 but not against a maximum of 20.
		if ((noonToMidnight > MAX_NOON_TO_MIDNIGHT_RATIO) && (MAX_NOON_TO_MIDNIGHT_RATIO != -1))
			maxRule = true;
		if ((noonToMidnight < MIN_NOON_TO_MIDNIGHT_RATIO) && (MIN_NOON_TO_MIDNIGHT_RATIO != -1))
			minRule = true;
		if (maxRule || minRule)
			return true;
		else
			return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#isOn()
	 */
	@Override
	public boolean isOn() { 
		// Only the minimum benchmark's enum test is used; the maximum has no say in whether the
		// check runs.
		return QCBenchmarkParamEnum.noontomidnightratiomin.isOn(MIN_NOON_TO_MIDNIGHT_RATIO);
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#interpret()
	 */
	@Override
	public QualityAlert.QAInterpretation interpret() throws Exception 
	{
		StringBuilder details = new StringBuilder();
		
		try {
			details.append("Current: ");
			// Recomputes the ratio without the zero checks, and prints both bounds whichever one
			// was broken.
			details.append(getNoonToMidnightRatio());
			details.append(" < Benchmark: ");
			details.append(MIN_NOON_TO_MIDNIGHT_RATIO);
			details.append(" or > : ");
			details.append(MAX_NOON_TO_MIDNIGHT_RATIO);
		} catch (Exception ex) {
			
		}
		
		return new QualityAlert.QAInterpretation("Noon to midnight ratio is out of range", details.toString());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAlgorithm()
	 */
	@Override
	public void getAlgorithm(AlgorithmInfo result) {
		result.lines.add("Traffic must be greater than " + KLUDGE_RULE + " vehicles");
		result.addSingleQCRef(QCBenchmarkParamEnum.noontomidnightratiomin);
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
	 * Divides volumes[12] by volumes[0] as doubles; callers that need a finite result check
	 * midnight for zero first, as isTriggered does.
	 */
	public double getNoonToMidnightRatio()
	{
		double midnightVolume = getLocationChecks().volumes[0];
		double noonVolume = getLocationChecks().volumes[12];
		double noonToMidnight = noonVolume / midnightVolume;
		return noonToMidnight;
	}
}
