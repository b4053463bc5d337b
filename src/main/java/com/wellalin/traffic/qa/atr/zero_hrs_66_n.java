/*
 * Night-time zero-volume alert that reuses the day bounds in reverse order, so zero_hrs scans the
 * hours outside the day window. conseczhn sets the required run length.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;

public class zero_hrs_66_n extends zero_hrs
{
	private int DAY_BEGIN_HOUR=7;
	private int DAY_END_HOUR=19;
	@Override protected void afterSetBenchmarks() throws Exception
	{
		DAY_BEGIN_HOUR=benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.daybeginhour);
		DAY_END_HOUR=benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.dayendhour);
	    // Passing the end hour as the start, for example 19 and 7, takes the wrapping branch and
	    // scans hours 0 to 6 and 19 to 23.
	    super.setHours(DAY_END_HOUR,DAY_BEGIN_HOUR,benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.conseczhn));
	}
    @Override public final AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }
	@Override protected int[] get24HourValues()
    {
        return this.getLocationChecks().volumes;
    }
	@Override protected String periodName()
    {
		return "the night";
    }
	@Override public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.conseczhn);
	}
}
