/*
 * Station-wide step check that feeds the station's hourly volumes to the shared search in
 * vol_step_base. It uses volhourdroptol as the step tolerance and volhourdroptolbase as the
 * near-zero level.
 */
package com.wellalin.traffic.qa.atr;

public class vol_step extends vol_step_base
{
	@Override public void getAlgorithm(AlgorithmInfo result)
	{
		result.lines.add("For each hour, check there is not a zero volume for the entire station");
		result.finalTest="The volume in the preceding hour was greater than " + this.getDropParam().getId();
		result.addSingleQCRef(this.getDropParam());
	}
	@Override public boolean checksStation()
	{
		return true;
	}
	@Override protected QCBenchmarkParamEnum getDropParam()
	{
		return QCBenchmarkParamEnum.volhourdroptol;
	}
	@Override protected QCBenchmarkParamEnum getDropParamBase()
	{
		return QCBenchmarkParamEnum.volhourdroptolbase;
	}
	@Override protected int getVolumeDropHour() throws Exception
	{
		// An exception from the station checks propagates out of isTriggered and is swallowed by
		// interpret.
		return getVolumeDropHour(this.getStationChecks().getHourlyVolumesAsInt());	
	}
	@Override public String getDescription()
	{
		return "Check there is no sudden change in volumes";
	}
}
