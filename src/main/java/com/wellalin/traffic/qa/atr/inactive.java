/*
 * Marks station data as inactive when the station checks report the station archived. It reads no
 * benchmarks, so whether it fires depends only on that flag, and the result is tagged as affecting
 * volume data.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public class inactive extends QualityAlert
{
	
	public boolean checksStation() 
	{
		return true;
	}


	public boolean affectsStation() 
	{
		return true;
	}


	public boolean isTriggered() throws Exception 
	{
		return getStationChecks().isArchived();
	}


	public QAInterpretation interpret() throws Exception
	{
		return new QAInterpretation("Inactive", "The station is not active");
	}


	public String getDescription() 
	{
		return "Check station is inactive";
	}


	public void getAlgorithm(AlgorithmInfo result)
	{
		result.finalTest = "The data was collected after the station's archive date";		
	}


	public AlertAffectedData getAffectedData() 
	{
		return AlertAffectedData.VOLUME;
	}

}
