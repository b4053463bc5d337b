/*
 * Vehicle counts for one site, keyed by date.
 */
package com.wellalin.traffic.ps;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PsVehicle_VehicleDataExtentAtStation {
	public final int siteID;
	
	protected PsVehicle_VehicleDataExtentAtStation(int sid) {
		this.siteID = sid;
	}
	
	/**
	 * The map starts empty; a date with no entry has no recorded count.
	 */
	public final Map<Date, Integer> countByDate = new HashMap<Date, Integer>();
}
