/*
 * Flags a station when any lane has an hour whose volume is below the min_veh_lane_hour benchmark.
 * getMinLaneVehicles walks the lanes in order, and each lane's hours in order, and returns the
 * first low hour as a lane and volume pair. isTriggered tests that volume and interpret reports
 * both, and each call scans the data again.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public class min_vehicles_hour_lane extends QualityAlert
{
	
	protected void afterSetBenchmarks() throws Exception
	{
		MIN_VEHICLES_HOUR_LANE = benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.min_veh_lane_hour);
	}

	
	/**
	 * Filled by afterSetBenchmarks above; 0 until then, when no volume of zero or more can fall
	 * below it.
	 */
	private int MIN_VEHICLES_HOUR_LANE;
	

	public String getDescription() 
	{
		return "Minimum vehicles per lane per hour";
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
		// When nothing is low, the returned volume is the benchmark itself, and benchmark <
		// benchmark is false.
		return getMinLaneVehicles()[1] < MIN_VEHICLES_HOUR_LANE;
	}


	public QAInterpretation interpret() throws Exception 
	{
		StringBuilder details = new StringBuilder();

		int[] val = getMinLaneVehicles();

		try 
		{
			details.append("Current: ");
			details.append(val[1]);
			details.append(" Benchmark: ");
			details.append(MIN_VEHICLES_HOUR_LANE);
		} 
		catch (Exception e) {}

		// Names the zero-based lane index from the scan; if nothing was low, the summary names
		// lane 0.
		String summary = "Too few vehicles in lane " + val[0];

		return new QAInterpretation(summary, details.toString());
	}

	
	public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.min_veh_lane_hour);
	}

	
	public AlertAffectedData getAffectedData()
	{
		return AlertAffectedData.VOLUME;
	}

		
	public boolean isOn() 
	{
		return QCBenchmarkParamEnum.min_veh_lane_hour.isOn(MIN_VEHICLES_HOUR_LANE);
	}
	
	
	// Returns the first lane and hourly volume found below the benchmark, as {lane, volume}
	private int[] getMinLaneVehicles() 
	{
		// Stays {0, benchmark} when no hour is below the benchmark.
		int[] result = new int[2];
		result[1] = MIN_VEHICLES_HOUR_LANE;
		
		// Reads every lane through the station checks, so a single call covers the whole station
		// and not just this location.
		for (int lane = 0; lane < getStationChecks().numberOfLanes(); lane++)
		{
			int[] hourlyVolumes = getStationChecks().getLaneCheck(lane).volumes;
			for (int volume : hourlyVolumes)
			{
				// Example: with a benchmark of 5 and lane 0 hours 8, 3, 2, the result is {0, 3},
				// and the later 2 is never examined.
				if (volume < MIN_VEHICLES_HOUR_LANE)
				{
					result[0] = lane;
					result[1] = volume;
		
					return result;
				}
			}
		}
		
		return result;
	}
}
