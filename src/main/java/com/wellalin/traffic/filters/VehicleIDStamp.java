/*
 * Writes a sequence number into each vehicle's id, starting from the startvehid property when it
 * holds a valid number.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;

public class VehicleIDStamp extends VehicleFilter {
	
	public static final String PROP_STARTVEHID = "startvehid";
	public static final String PROP_STARTTLYID = "starttallyid";
		
	private long vehid = 0;
	private boolean useVBV;
	
	public VehicleIDStamp(boolean useVBV) {
		this.useVBV = useVBV;
	}
	
	public String getDescription() {
		return "adds a unique sequence number to vehicles";
	}
		
	/**
	 * A missing or non-numeric start value keeps the current counter. Because the base doInit is
	 * not called, print reports init=true.
	 */
	public void doInit() throws Exception { 
		try { vehid = Long.parseLong(getProcessProperty(PROP_STARTVEHID)); }
		catch (Exception ex) { }
	}
	
	public boolean doFilter(Vehicle vehicle) throws Exception {
		vehicle.setId(vehid);
		// Without useVBV, every vehicle gets the same id.
		if (useVBV) vehid++;
		return true;
	}
}
