/*
 * Per-lane step check that runs the shared search in vol_step_base over the location's volumes
 * array. It uses volhourdroptolloc as the step tolerance and volhourdroptollocbase as the
 * near-zero level, and reports checksStation as false.
 */
package com.wellalin.traffic.qa.atr;

public class vol_step_lane extends vol_step_base
{
	@Override public void getAlgorithm(AlgorithmInfo result)
	{
		result.lines.add("For each hour, check there is not a zero volume for one lane");
		result.finalTest="The volume in the preceding hour was greater than " + this.getDropParam().getId();
		result.addSingleQCRef(this.getDropParam());
	}
	@Override public boolean checksStation()
	{
		return false;
	}
	@Override protected int getVolumeDropHour() throws Exception
	{
		// The array is passed as it is, so the search reads the location's own values.
		return getVolumeDropHour(this.getLocationChecks().volumes);	
	}
	@Override protected QCBenchmarkParamEnum getDropParam()
	{
		return QCBenchmarkParamEnum.volhourdroptolloc;
	}
	@Override protected QCBenchmarkParamEnum getDropParamBase()
	{
		return QCBenchmarkParamEnum.volhourdroptollocbase;
	}
	@Override public String getDescription()
	{
		return "Check there is no sudden change in lane volumes";
	}
}
