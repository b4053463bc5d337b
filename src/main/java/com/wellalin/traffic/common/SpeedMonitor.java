package com.wellalin.traffic.common;

import com.wellalin.traffic.filters.VehicleFilter;

public abstract class SpeedMonitor extends VehicleFilter {
    
    public static SpeedMonitor createSimple() {
        return new _SimpleSpeedMonitor();
    }
    
    public static SpeedMonitor createRunningAverage(int numberOfVehiclesInSample)throws Exception {
        return new _TimeWeightedAverageSpeedMonitor(numberOfVehiclesInSample);
    }
    
    public static SpeedMonitor createFromTruckSpeedLimit(TruckSpeedLimit speedLimit,int numberOfVehiclesInSample) throws Exception {
        return new _TruckSpeedLimiterSpeedMonitor(speedLimit, numberOfVehiclesInSample);
    }

    @Override
    public boolean doFilter(Vehicle veh) throws Exception {
        return doAddSpeed(veh);
    }
    
    public int getTotalVehicles() {
        return super.getSummary().numberVehiclesIn;
    }
    
    public final int vehiclesInSample() {
        return super.getSummary().numberVehiclesOut;
        }
    
    protected abstract boolean doAddSpeed(Vehicle veh) throws Exception;
    
    public abstract double getAverage();
        
    
    /**
     * makes aggressive estimate of speed limit based
     * average speed measured. Estimation is
     * made based on a comparison of speed in standard limits.
     * @param kphOrMPH true for a limit in km/h, false for a limit in mph
     * @return aggressively estimated speeding limit
     */
    public double estimateLimit(boolean kphOrMPH) {
        // An average of 0 means no data and gives 0, not a limit. Otherwise the average snaps to
        // the next standard limit band.
        double avg=getAverage();
        if(avg == 0)
            return 0;
        if(kphOrMPH) {
            
            if(avg > 106)
                return 110;
            if(avg > 90)
                return 100;
            if(avg > 74)
                return 80;
            if(avg > 63)
                return 70;
            if(avg < 50)
                return 50;
            // else we use 60
            return 60;
            
        }
        
        // km/h is converted to mph, so the mph bands test the same average. For example, 96 km/h
        // is about 59.7 mph, which gives 60.
        avg/=1.609344;
        if(avg > 63)
            return 65;
        if(avg > 57)
            return 60;
        if(avg > 53)
            return 55;    
        if(avg < 36)
            return 35;
        // else it's 45 mph
        return 45;
            
        
        
    }
     
}
