/*
 * Flags a lane when any hourly volume exceeds the max_veh_lane_hour benchmark. isTriggered stops
 * at the first such hour, while interpret scans every hour and reports the last one over the
 * limit.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public class max_vehicles_hour_lane extends QualityAlert
{
	
	/**
	 * Limit filled by afterSetBenchmarks; it is 0 before then, when any positive hour would exceed
	 * it.
	 */
	private int MAX_VEHICLES_HOUR_LANE;
	
	protected void afterSetBenchmarks() throws Exception
	{
		MAX_VEHICLES_HOUR_LANE = benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.max_veh_lane_hour);
	}

	
	
	public String getDescription() 
	{
		return "Maximum vehicles per lane per hour";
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
		for (int hourlVol : getLocationChecks().volumes)
		{
			if (hourlVol > MAX_VEHICLES_HOUR_LANE)
			{
				return true;
			}
		}
		
		return false;
	}


	public QAInterpretation interpret() throws Exception 
	{
		int val = 0;
		StringBuilder details = new StringBuilder();
		
		for (int hourlVol : getLocationChecks().volumes)
		{
			// val keeps being overwritten, so with a limit of 1000 and hours 1200, 900, 1100 it
			// ends as 1100, not the largest; it stays 0 if no hour is over.
			if (hourlVol > MAX_VEHICLES_HOUR_LANE)
			{
				val = hourlVol;
			}
		}
		
		try 
		{
			details.append("Current: ");
			details.append(val);
			details.append(" Benchmark: ");
			details.append(MAX_VEHICLES_HOUR_LANE);
		} 
		catch (Exception e) {}
		
		// The number appended to the summary is the hourly volume found in the loop above.
		String summary = "Too many vehicles in lane " + val;
		
		return new QAInterpretation(summary, details.toString());
	}


	public void getAlgorithm(AlgorithmInfo result) 
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.max_veh_lane_hour);
	}
	
	
	public AlertAffectedData getAffectedData()
	{
		return AlertAffectedData.VOLUME;
	}

	
	public boolean isOn() 
	{
		return QCBenchmarkParamEnum.max_veh_lane_hour.isOn(MAX_VEHICLES_HOUR_LANE);
	}

}
