package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

/**
 * Examines a site parameter and permits through specific types of records.
 */
public class DataLimiter extends VehicleFilter
{
	/**
	 * Each constant decides for itself whether a vehicle passes through.
	 */
	public enum LIMIT_TYPE
	{
		NONE
		{
			public boolean pass(Vehicle veh)
			{
				return true;
			}
		},	//	Vehicles on VBV sites
		COMMVEHS	{
			public boolean pass(Vehicle veh)
			{
				return veh.isCommercial();
			}
		},	//	Only commercial vehicles on VBV	
		TALLIES {
			public boolean pass(Vehicle veh)
			{
				return false;
			}
		};	//	don't pass thru vehicles on NON-VBV sites.

		public abstract boolean pass(Vehicle veh);		
	}
	
	private	LIMIT_TYPE limit_type = LIMIT_TYPE.NONE;
	
	@Override
	public String getDescription()
	{
		return "Limits the amount of per-vehicle records based on the 'sitedatatype' property";
	}
	
	@Override
	protected void doInit() throws Exception
	{	
		// Any failure while reading the site leaves limit_type at NONE, so every vehicle passes.
		try
		{
			if(getSite().isVBV())
			{
				// Sites that store vehicle-by-vehicle data without cars pass commercial vehicles
				// only. Non-vehicle-by-vehicle sites pass no vehicles.
				if(getSite().getDataStorageType() == TrafficMonitoringStation.DataStorageType.vbvnocars)
					limit_type = LIMIT_TYPE.COMMVEHS;
				else
					limit_type = LIMIT_TYPE.NONE;		
			}
			else
				limit_type = LIMIT_TYPE.TALLIES;
		}
		catch(Exception e)
		{
			// Fall back to no limit, if the site is not found ...		
		}
	}
	
	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception
	{
		return limit_type.pass(vehicle);	
	}
}
