/*
 * Station-level volume alert that fires when traffic leans too heavily toward one direction.
 * isTriggered first applies guards for low volume, a missing direction and more than two
 * directions. It then folds the split so that it measures the larger share and compares it with
 * the cached maxdirsplit benchmark. Subclasses can reuse this logic and replace only the headline
 * through getQAInterpretation.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public class vol_split extends QualityAlert
{
	/**
	 * Station totals at or below this many vehicles are skipped, and getAlgorithm shows the same
	 * number.
	 */
	protected static final int minVehThreshold = 10;
	protected double MAX_DIR_SPLIT=0;
	@Override protected void afterSetBenchmarks() throws Exception
	{
		this.MAX_DIR_SPLIT=benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.maxdirsplit);
	}
	@Override public AlertAffectedData getAffectedData()
	{
		return AlertAffectedData.VOLUME;
	}
	@Override public boolean isOn()
	{
		return QCBenchmarkParamEnum.maxdirsplit.isOn(MAX_DIR_SPLIT);
	}
	@Override public boolean checksStation()
	{
		return true;
	}
    @Override public boolean affectsStation() { return true; }
	@Override public String getDescription()
	{
		return "Check directional volume split is outside tolerance";
	}
	@Override public void getAlgorithm(AlgorithmInfo result)
	{
		result.lines.add("Traffic must be greater than " + minVehThreshold + " vehicles");
		result.addSingleQCRef(QCBenchmarkParamEnum.maxdirsplit);
	}
	@Override public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		try
		{
			details.append("Current: ");
			details.append(formatPercent(this.getStationChecks().getSplit()));
			details.append(" Benchmark: ");
			details.append(formatPercent(this.MAX_DIR_SPLIT));
		} catch (Exception e)
		{
		}
		return new QAInterpretation(getQAInterpretation(),details.toString());
	}
	@Override public boolean isTriggered() throws Exception
	{
		if (this.getStationChecks().getTotalVolume()<=minVehThreshold) 
			return false;
		// Indexes 0 and 1 are read, so lanesInDirections must return at least two entries.
		int[] lanesInDir=this.getStationChecks().lanesInDirections();
		if (lanesInDir[0]==0||lanesInDir[1]==0) 
			return false; //only one direction number = no triggering incorrect dir number
		if (this.getStationChecks().getNumberOfDirections()>2)
			return false;//must be a valid direction
		double split = this.getStationChecks().getSplit();
		// Folding makes 0.3 and 0.7 the same: both become 0.7. With MAX_DIR_SPLIT at 0.65 the
		// difference is -0.05, which triggers.
		if (split<0.5)
			split=1.0-split;
		return (MAX_DIR_SPLIT-split<0.0);//note this works for a 100% split (passing in 1)
	}
	protected String getQAInterpretation()
	{
		return "Directional split is out of range";
	}
}
