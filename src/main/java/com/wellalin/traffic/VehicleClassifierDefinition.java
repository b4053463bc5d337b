/*
 * Pairs a classifier key with a class name and a flag for whether it can be assigned to a station.
 */
package com.wellalin.traffic;

public class VehicleClassifierDefinition 
{
	public String key;
	public String className;
	public boolean isAssignableToStation;
	
	public VehicleClassifierDefinition(String key, String className, boolean isAssignableToStation) 
	{
		this.key = key;
		this.className = className;
		this.isAssignableToStation = isAssignableToStation;
	}
	
	/**
	 * This form sets the assignable flag to true.
	 */
	public VehicleClassifierDefinition(String key, String className) 
	{
		this(key, className, true);
	}
}
