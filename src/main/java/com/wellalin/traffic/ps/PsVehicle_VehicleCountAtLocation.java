/*
 * Vehicle counts for one location, with one slot for each hour of the day.
 */
package com.wellalin.traffic.ps;

public class PsVehicle_VehicleCountAtLocation {
	public int locID;
	
	protected PsVehicle_VehicleCountAtLocation(int lid) { 
		this.locID = lid;
	}
	
	/**
	 * The array is indexed by hour from 0 to 23.
	 */
	public final int[] vehiclesPerHour = new int[24];
}
