/*
 * Applies the fewer-than-24-hours test to a single lane's location checks rather than to the
 * station's, and tags volume data as affected. No benchmark feeds the fixed 24-hour limit, and
 * checksStation returns false.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public class min_hrs_lane extends QualityAlert
{

	public boolean checksStation() 
	{
		return false;
	}


	public String getDescription() 
	{
		return "Check a full day has been recorded in each lane";
	}

	
	public void getAlgorithm(AlgorithmInfo result)
	{
		result.finalTest = "Fail if there are less than 24 hours of data in a lane";
	}



	public QAInterpretation interpret() throws Exception 
	{
		StringBuilder details = new StringBuilder();
		
		try 
		{
			details.append("Hours: ");
			details.append(getLocationChecks().getHoursRecorded());
		} 
		catch (Exception e) {}
		
		String summary = "Not a full day of data recorded";
		
		return new QAInterpretation(summary, details.toString());
	}


	public boolean isTriggered() throws Exception 
	{
		// 23 recorded hours in the lane fails; 24 or more passes.
		return getLocationChecks().getHoursRecorded() < 24;
	}


	public boolean affectsStation() 
	{
		return true;
	}


	public AlertAffectedData getAffectedData() {
		return AlertAffectedData.VOLUME;
	}
}
