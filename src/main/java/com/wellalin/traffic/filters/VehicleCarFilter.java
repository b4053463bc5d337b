package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;

/**
 * Removes all vehicles that are not commercial.
 */
public class VehicleCarFilter extends VehicleFilter{
	
    /**
     * Nothing sets this to true, so only commercial vehicles pass.
     */
    private boolean allowCars = false;
	
    /**
     * Default filter class that only allows commercial vehicles thru.
     */
    public boolean doFilter(Vehicle vehicle) throws Exception{
        if(vehicle.isCommercial()) return true;
        return allowCars;
    }
}
