/*
 * Daytime zero-volume alert on the location's volumes array. The window runs from the daybeginhour
 * benchmark to the dayendhour benchmark, and conseczhd sets how many consecutive zeros trigger.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;

public class zero_hrs_66_d extends zero_hrs
{
	private int DAY_BEGIN_HOUR=7;
	private int DAY_END_HOUR=19;
	@Override protected void afterSetBenchmarks() throws Exception
	{
		DAY_BEGIN_HOUR=benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.daybeginhour);
		DAY_END_HOUR=benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.dayendhour);
	    // If the begin hour is later than the end hour, the base class treats this day window as
	    // wrapping past midnight.
	    super.setHours(DAY_BEGIN_HOUR,DAY_END_HOUR,benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.conseczhd));
	}
    @Override public final AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }
	@Override protected int[] get24HourValues()
    {
        return this.getLocationChecks().volumes;
    }
	@Override protected String periodName()
    {
		return "the day";
    }
	@Override public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.conseczhd);
	}
}
