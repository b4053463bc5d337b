/*
 * One axle that also records the vehicle, location and time it belongs to, as returned in the
 * highest axle load lists.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.Axle;

public class PsVehicle_AxleInVeh 
	extends Axle {
	public final int locId;
	public final long vehicleId;
	public final int axleId;
	public final long vehicleDate;
	
	/**
	 * The position is stored as axleId, and ax and ay are handed on to Axle.
	 */
	protected PsVehicle_AxleInVeh(int la,
							 long vid,
							 int pos,
							 double ax,
							 double ay,
							 long d) {
		super(ax,ay);
		this.vehicleId = vid;
		this.axleId = pos;
		this.vehicleDate = d;
		this.locId = la;
	}
	
}
