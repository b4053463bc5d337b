/*
 * Flags a lane's day when the count of vehicles with more than 9 axles exceeds the integer
 * gt9axletol benchmark. afterSetBenchmarks must fill that limit before isOn, interpret or
 * isClassTriggered read it.
 */
package com.wellalin.traffic.qa.atr;

public class gt9axles extends StationDailyQualityAlertForClass
{
	private int gt9axletol = 0;

	
	protected void afterSetBenchmarks() throws Exception
	{
		gt9axletol = benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.gt9axletol);
	}
	
	
	public boolean isOn() 
	{
		return QCBenchmarkParamEnum.gt9axletol.isOn(gt9axletol);
	}


	public boolean checksStation() 
	{
		return false;
	}


	public String getDescription() 
	{
		return "Check vehicles with more than 9 axles";
	}

	
	public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.gt9axletol);
	}

	
	public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		
		try 
		{
			details.append("Count: ");
			// An exception here is swallowed, so details may hold only "Count: " while the summary
			// is still returned.
			details.append(getLocationChecks().getVehiclesMoreThan9Axles());
			
			details.append(" Max: ");
			details.append(gt9axletol);
		} 
		catch (Exception e) {}
		
		String summary = "Too many vehicles with more than 9 axles";

		return new QAInterpretation(summary, details.toString());
	}
	

	public boolean isClassTriggered() throws Exception 
	{
		// Strict greater-than: a tolerance of 3 allows exactly 3 such vehicles and fires at 4; a
		// tolerance of 0 fires on the first one.
		return getLocationChecks().getVehiclesMoreThan9Axles() > gt9axletol;
	}
}
