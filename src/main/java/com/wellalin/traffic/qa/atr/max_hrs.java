/*
 * Flags a station day whose hourly tally count, overlaps included, exceeds 24, and tags volume
 * data as affected. It reads no benchmarks, so afterSetBenchmarks is empty and the 24-hour limit
 * is fixed in isTriggered.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public class max_hrs extends QualityAlert
{
	
	protected void afterSetBenchmarks() throws Exception
	{
	}

	
	public AlertAffectedData getAffectedData()
	{
		return AlertAffectedData.VOLUME;
	}

	public boolean checksStation() 
	{
		return true;
	}

	
	public boolean affectsStation() 
	{
		return true;
	}

	
	public String getDescription() 
	{
		return "Check hourly tallies do not overlap";
	}

	
	public void getAlgorithm(AlgorithmInfo result)
	{
		result.finalTest = "Fail if there are more than 24 hourly tallies";
	}

	
	public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		
		try 
		{
			details.append("Hours: ");
			details.append(getStationChecks().getHoursIncludeOverlaps());
		} 
		catch (Exception e) {}
		
		String summary = "Data appears to overlap";
			
		return new QAInterpretation(summary, details.toString());
	}

	
	public boolean isTriggered() throws Exception 
	{
		// Exactly 24 tallies passes, and 25 or more fails; a short day is left to the
		// minimum-hours check.
		return getStationChecks().getHoursIncludeOverlaps() > 24;
	}
}
