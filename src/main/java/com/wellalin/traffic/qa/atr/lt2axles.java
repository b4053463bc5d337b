/*
 * Flags a lane's day when the count of vehicles with fewer than 2 axles exceeds the integer
 * lt2axletol benchmark. afterSetBenchmarks must fill that limit before isOn, interpret or
 * isClassTriggered read it.
 */
package com.wellalin.traffic.qa.atr;

public class lt2axles extends StationDailyQualityAlertForClass
{
	private int lt2axletol = 0;

	
	protected void afterSetBenchmarks() throws Exception
	{
		lt2axletol = benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.lt2axletol);
	}


	public boolean isOn() 
	{
		return QCBenchmarkParamEnum.lt2axletol.isOn(lt2axletol);
	}

	
	public boolean checksStation() 
	{
		return false;
	}


	public String getDescription() 
	{
		return "Check vehicles with less than 2 axles";
	}

	
	public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.lt2axletol);
	}

	
	public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		
		try 
		{
			details.append("Count: ");
			// An exception here is swallowed, so details may hold only "Count: " while the summary
			// is still returned.
			details.append(getLocationChecks().getVehiclesLessThan2Axles());
			
			details.append(" Max: ");
			details.append(lt2axletol);
		} 
		catch (Exception e) {}
		
		String summary = "Too many vehicles with less than 2 axles";
		
		return new QAInterpretation(summary, details.toString());
	}

	
	public boolean isClassTriggered() throws Exception 
	{
		// Strict greater-than: a tolerance of 5 allows exactly 5 such vehicles and fires at 6; a
		// tolerance of 0 fires on the first one.
		return getLocationChecks().getVehiclesLessThan2Axles() > lt2axletol;
	}
}
