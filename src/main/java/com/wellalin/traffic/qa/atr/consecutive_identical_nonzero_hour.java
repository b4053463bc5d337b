/*
 * Flags a lane's day when the same hourly volume repeats too many times in a row, counting only
 * hours at or above a fixed floor. afterSetBenchmarks reads the run limit, and both isTriggered
 * and interpret compare it with the longest run that getMaxConsecutiveIdenticalNonzeroHour finds
 * in the location's hourly volumes; interpret recomputes that run rather than storing it.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public class consecutive_identical_nonzero_hour extends QualityAlert
{	
	/**
	 * Run length at or above which the alert fires; 0 until afterSetBenchmarks runs.
	 */
	private int NUMBER_CONSECUTIVE_IDENTICAL_NONZERO_HOURS;
	// Hourly volumes below this are not considered
	private static final int STUPID_KLUGE = 15;
	
	
	protected void afterSetBenchmarks() throws Exception
	{
		NUMBER_CONSECUTIVE_IDENTICAL_NONZERO_HOURS = benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.maxconsecutiveidenticalnonzerohours);
	}
	
	
	public String getDescription() 
	{
		return "Check for consecutive identical nonzero hours";
	}
	
	

	public boolean checksStation() 
	{
		return false;
	}


	public boolean affectsStation() 
	{
		return true;
	}


	public boolean isTriggered() throws Exception 
	{ 
		// With a limit of 2 this fires on a value seen three times in a row, because the run
		// counts repeats after the first hour.
		return getMaxConsecutiveIdenticalNonzeroHour() >= NUMBER_CONSECUTIVE_IDENTICAL_NONZERO_HOURS;
	}
	

	public QAInterpretation interpret() throws Exception 
	{
		StringBuilder details = new StringBuilder();
		
		try 
		{
			details.append("Current: ");
			details.append(getMaxConsecutiveIdenticalNonzeroHour());
			details.append(" Benchmark: ");
			details.append(NUMBER_CONSECUTIVE_IDENTICAL_NONZERO_HOURS);
		} 
		catch (Exception e) {}
		
		String summary = "Too many consecutive identical nonzero hours " ;
		
		return new QAInterpretation(summary, details.toString());	
	}
	

	public void getAlgorithm(AlgorithmInfo result) 
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.maxconsecutiveidenticalnonzerohours);
	}

	
	public AlertAffectedData getAffectedData()
	{
		return AlertAffectedData.VOLUME;
	}

	
	public boolean isOn() 
	{
		return QCBenchmarkParamEnum.maxconsecutiveidenticalnonzerohours.isOn(NUMBER_CONSECUTIVE_IDENTICAL_NONZERO_HOURS);
	}

	
	private int getMaxConsecutiveIdenticalNonzeroHour() 
	{
		// Counts repeats after the first hour: volumes 20, 20, 20 give a run of 0, then 1, then 2.
		int result = 0;
		int consecutiveIdenticalNonzeroHour = 0;
		// Integer.MIN_VALUE can never equal a volume that passes the floor, so the first counted
		// hour always starts a new run.
		int lastHour = Integer.MIN_VALUE;
		
		for (int currentHour : getLocationChecks().volumes)
		{
			// Hours below the floor are skipped without resetting the run, so 20, 5, 20 still
			// records one repeat.
			if (currentHour >= STUPID_KLUGE)
			{
				if (currentHour == lastHour)
				{
					consecutiveIdenticalNonzeroHour++;

					if (consecutiveIdenticalNonzeroHour > result)
					{
						result = consecutiveIdenticalNonzeroHour;
					}
				}
				else
				{
					lastHour = currentHour;
				
					// The equal branch already records each new maximum, so this check never
					// raises result here; the reset to 0 is what matters.
					if (consecutiveIdenticalNonzeroHour > result)
					{
						result = consecutiveIdenticalNonzeroHour;
					}
					
					consecutiveIdenticalNonzeroHour = 0;
				}
			}
		}
		return result;
	}
}
