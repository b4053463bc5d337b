/*
 * Flags a WIM station day when the share of trucks failing the max axle check exceeds the
 * fracmaxaxle fraction. getFraction computes that share for both isTriggered and interpret, so the
 * alert and its details use the same value.
 */
package com.wellalin.traffic.qa.atr;

public class maxaxlecount extends StationDailyQualityAlertForWIM
{
	private double fracmaxaxle = 0;
	
	
	protected void afterSetBenchmarks() throws Exception
	{
		fracmaxaxle = benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.fracmaxaxle);
	}

	
	public String getDescription() 
	{
		return "Check number of vehicles with axles greater than the maximum";
	}


	public boolean isOn() 
	{
		return QCBenchmarkParamEnum.fracmaxaxle.isOn(fracmaxaxle);
	}
	
	
	public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.fracmaxaxle);
	}


	public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		
		try 
		{
			details.append(formatPercent(getFraction()));
			details.append(" > ");
			details.append(formatPercent(fracmaxaxle));
		} 
		catch (Exception e) {}
		
		String summary = "Max axle count";
		
		return new QAInterpretation(summary, details.toString());
	}


	public boolean isTriggered() throws Exception
	{
		return isAboveMaximum(getFraction());
	}

	
	private double getFraction() 
	{
		// Held as a double so the division below is done in floating point.
		double trucks = getLocationChecks().getTruckVolume();
		
		// With no trucks the fraction is 0, which avoids dividing by zero and never exceeds a
		// limit of zero or more.
		if (trucks < 1)
		{
			return 0;
		}
		
		// Example: 3 failures over 200 trucks gives 0.015, which triggers against a limit of 0.01.
		return getLocationChecks().getTotalMaxAxleFailures() / trucks;		
	}


	private boolean isAboveMaximum(double value) throws Exception 
	{
		return value > fracmaxaxle;
	}
}
