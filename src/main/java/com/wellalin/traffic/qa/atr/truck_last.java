/*
 * Station-level class alert that compares the current truck volume with the last available truck
 * total. It fires when the absolute fractional change is above the trucklasttol benchmark.
 * afterSetBenchmarks caches that tolerance, so isOn and isClassTriggered depend on it having run
 * first. interpret reports both volumes, the change and the tolerance.
 */
package com.wellalin.traffic.qa.atr;

public class truck_last extends StationDailyQualityAlertForClass
{
	private double TRUCK_LAST_TOL;
	@Override protected void afterSetBenchmarks() throws Exception
	{
		this.TRUCK_LAST_TOL=benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.trucklasttol);
	}
	@Override public boolean checksStation()
	{
		return true;
	}
	@Override public boolean isOn()
	{
		return QCBenchmarkParamEnum.trucklasttol.isOn(this.TRUCK_LAST_TOL);
	}
	@Override public String getDescription()
	{
		return "Check trucks are not substantially different from last year";
	}
	@Override public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.trucklasttol);
	}
	@Override public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		try
		{
			details.append("Last: ");
			details.append(this.getStationChecks().getTruckLastTotal());
			details.append(" Current: ");
			details.append(this.getStationChecks().getTruckVolume());
			details.append(" Ratio: ");
			details.append(formatPercent(this.fractionChange()));
			details.append(" Benchmark: ");
			details.append(formatPercent(this.TRUCK_LAST_TOL));
		} catch (Exception e)
		{
		}
		return new QAInterpretation("Truck volume does not compare with previous value",details.toString());	
	}
	@Override public boolean isClassTriggered() throws Exception
	{
		// With no earlier truck figure, or no current trucks, nothing is compared and the alert
		// stays quiet.
		if  (!this.getStationChecks().isLastTruckAvailable())
			return false;
		if (this.getStationChecks().getTruckVolume()==0)
			return false;
		double bm=TRUCK_LAST_TOL;
		double change = this.fractionChange();
		// Taking the absolute value makes rises and falls count the same way. With a tolerance of
		// 0.3, changes of +0.4 and -0.4 both trigger.
		return (Math.abs(change)>bm);
	}
	private double fractionChange()
	{
		return fractionChange(this.getStationChecks().getTruckVolume(),this.getStationChecks().getTruckLastTotal(),0.0);	
	}
}
