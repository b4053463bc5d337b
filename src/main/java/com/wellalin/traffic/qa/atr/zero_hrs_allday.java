/*
 * Whole-day zero-volume alert on the location's volumes array, with conseczha giving the run
 * length that triggers.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;

public class zero_hrs_allday extends zero_hrs
{
	@Override protected void afterSetBenchmarks() throws Exception
	{
	    // The end hour is exclusive, so 0 to 24 covers indexes 0 through 23 without wrapping.
	    super.setHours(0, 24, benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.conseczha));
	}
    @Override public final AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }
	@Override protected int[] get24HourValues()
    {
        return this.getLocationChecks().volumes;
    }
	@Override protected String periodName()
    {
		return "whole day";
    }
	@Override public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.conseczha);
	}
}
