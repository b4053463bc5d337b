/*
 * Station-level volume alert that compares the current total daily volume with the last available
 * volume. It fires when the absolute fractional change is above the vollasttol benchmark. The
 * tolerance starts at 0 and is replaced by afterSetBenchmarks, which must run before isOn,
 * isTriggered and interpret read it. getAlgorithm explains how the last volume is chosen. The
 * comparison itself uses the inherited fractionChange with a fallback of 0.0.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public class vol_last extends QualityAlert
{
	private double VOL_LAST_TOL=0;
	@Override protected void afterSetBenchmarks() throws Exception
	{
		this.VOL_LAST_TOL=benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.vollasttol);
	}
	@Override public AlertAffectedData getAffectedData()
	{
		return AlertAffectedData.VOLUME;
	}
	@Override public boolean checksStation()
	{
		return true;
	}
	@Override public boolean isOn()
	{
		return QCBenchmarkParamEnum.vollasttol.isOn(this.VOL_LAST_TOL);
	}
    @Override public boolean affectsStation() { return true; }
	@Override public String getDescription()
	{
		return "Check daily volumes are not substantially different from last year";
	}
	@Override public void getAlgorithm(AlgorithmInfo result)
	{
		result.lines.add("Find the 'last available volume': use the day of week in the month if available (eg average Tuesday in May), otherwise use the average daily monthly value (eg average day in May)");
		result.lines.add("Find the ratio of 'last available volume' versus current volume");
		result.finalTest="The ratio is greater than " + QCBenchmarkParamEnum.vollasttol.getId();
		result.addSingleQCRef(QCBenchmarkParamEnum.vollasttol);
	}
	@Override public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		// An exception from the station checks ends the details early, but the headline message is
		// still returned.
		try
		{
			details.append("Last: ");
			details.append(this.getStationChecks().getLastVol());
			details.append(" Current: ");
			details.append(this.getStationChecks().getTotalVolume());
			details.append(" Ratio: ");
			details.append(formatPercent(this.fractionChange()));
			details.append(" Benchmark: ");
			details.append(formatPercent(this.VOL_LAST_TOL));
		} catch (Exception e)
		{
		}
		return new QAInterpretation("Volume does not compare with previous value",details.toString());		
	}
	@Override public boolean isTriggered() throws Exception
	{
		// Without a last volume there is nothing to compare, so the check cannot fire for that
		// day.
		if  (!this.getStationChecks().isLastVolumeAvailable())
			return false;
		// The comparison is strict, so a change exactly equal to the tolerance does not trigger.
		return (Math.abs(this.fractionChange())>this.VOL_LAST_TOL);
	}
	private double fractionChange()
	{
		return fractionChange(this.getStationChecks().getTotalVolume(),this.getStationChecks().getLastVol(),0.0);	
	}
}
