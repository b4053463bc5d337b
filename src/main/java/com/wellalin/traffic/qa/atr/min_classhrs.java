/*
 * Reuses min_hrs's test of fewer than 24 recorded station hours, but tags class data as affected
 * and words its description, algorithm text and interpretation for truck data.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;

public class min_classhrs extends min_hrs 
{
	
	public AlertAffectedData getAffectedData() 
	{
		return AlertAffectedData.CLASS;
	}

	
	public String getDescription()
	{
		return "Check a full day of truck data has been recorded";
	}

	
	public void getAlgorithm(AlgorithmInfo result)
	{
		result.finalTest = "Fail if there are less than 24 hours of truck data";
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
		
		String summary = "Not a full day of truck data recorded";
		
		return new QAInterpretation(summary, details.toString());
	}
}
