/*
 * Is a checked exception for vehicle building, with shared message texts.
 */
package com.wellalin.traffic.common;

public class VehicleException extends Exception 
{
	
	public VehicleException(String aMessage) 
	{	
		super(aMessage);
	}
	
	public static String CANT_ADD_SEGMENT = "Cannot add segment to current vehicle";
	public static String NOT_ENOUGH_AXLES = "Not enough axles specified";
}
