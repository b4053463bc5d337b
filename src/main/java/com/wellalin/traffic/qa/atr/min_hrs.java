/*
 * Flags a station day with fewer than 24 recorded hours and tags volume data as affected. It reads
 * no benchmarks, so the 24-hour limit is fixed. min_classhrs inherits isTriggered from here, so
 * changing the limit changes both checks.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public class min_hrs extends QualityAlert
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
		return "Check a full day has been recorded";
	}

	
	public void getAlgorithm(AlgorithmInfo result)
	{
		result.finalTest = "Fail if there are less than 24 hours of data";
	}

	
	public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		
		try 
		{
			details.append("Hours: ");
			details.append(getStationChecks().getHoursRecorded());
		} 
		catch (Exception e) {}
		
		String summary = "Not a full day recorded";
			
		return new QAInterpretation(summary, details.toString());
	}

	
	public boolean isTriggered() throws Exception 
	{
		// A full day is 24 hours: 23 fails, while 24 or more passes.
		return getStationChecks().getHoursRecorded() < 24;
	}
}
