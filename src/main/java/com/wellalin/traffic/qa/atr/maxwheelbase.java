package com.wellalin.traffic.qa.atr;

/**
 * Flags a WIM station day when the share of trucks failing the maximum wheelbase check exceeds the
 * fracmaxwbase fraction. getFraction computes that share for both isTriggered and interpret, so
 * the alert and its details agree.
 */
public class maxwheelbase extends StationDailyQualityAlertForWIM
{
	private double fracmaxwbase;
	
	
	
	protected void afterSetBenchmarks() throws Exception
	{
		fracmaxwbase = benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.fracmaxwbase);
	}

	
	public String getDescription() 
	{
		return "Check vehicles have a wheelbase less than the maximum";
	}

	
	public boolean isOn() 
	{
		return QCBenchmarkParamEnum.fracmaxwbase.isOn(fracmaxwbase);
	}


	public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.fracmaxwbase);
	}
	
	
	public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		
		try 
		{
			details.append(formatPercent(getFraction()));
			details.append(" > ");
			details.append(formatPercent(fracmaxwbase));
		} 
		catch (Exception e) {}
		
		String summary = "Max wheelbase error count";
		
		return new QAInterpretation(summary, details.toString());	
	}


	public boolean isTriggered() throws Exception 
	{
		return isAboveMaximum(getFraction());
	}
	
	
	private double getFraction() 
	{
		int trucks = getLocationChecks().getTruckVolume();
		
		// With no trucks the fraction is 0, which avoids dividing by zero and never exceeds a
		// limit of zero or more.
		if (trucks < 1)
		{
			return 0;
		}
		
		// The cast keeps integer division from truncating 3 / 200 to 0; with it the result is
		// 0.015, which triggers against a limit of 0.01.
		return (double) getLocationChecks().getTotalWheelbaseMaxFailures() / trucks;	
	}

	
	private boolean isAboveMaximum(double value) throws Exception 
	{
		return value > fracmaxwbase;
	}
}
