/*
 * Collects the strain-dump readings of one vehicle: each line passed to addRec adds eight
 * positions of four gauge readings, appended in arrival order.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.Vehicle;

import java.util.ArrayList;

/**
 * Strain dump readings for a vehicle
 */
public class SLCStrainDumpRec {

    private Vehicle m_Vehicle;
    private ArrayList<int[]> strains = new ArrayList<int[]>();
    
    public SLCStrainDumpRec(Vehicle fromVehicle){
        m_Vehicle = fromVehicle;
    }
    
    public Vehicle getVehicle(){
        return m_Vehicle;
    }
    
    public void addRec(String value) throws Exception {
        // i takes the values 1, 9, …, 57: eight blocks of eight characters covering chars 1..64,
        // so a line needs at least 65 characters.
        for (int i = 1; i<65; i+=8){
        	int[] readings = new int[4];
        	readings[0] = CRDVehicleRec.Decode64(value.substring(i+0,i+2),2);
            readings[1] = CRDVehicleRec.Decode64(value.substring(i+2,i+4),2);
            readings[2] = CRDVehicleRec.Decode64(value.substring(i+4,i+6),2);
            readings[3] = CRDVehicleRec.Decode64(value.substring(i+6,i+8),2);
            strains.add(readings);
    	}
        
    }
    
    public int size(){
    	return strains.size();
    }
    
    /**
     * position counts across every line added, so block p of the n-th line (both zero-based) is
     * n*8+p; gauge is 0..3.
     */
    public int getReading(int position, int gauge){
    	int[] readings = strains.get(position);
    	return readings[gauge];
    }
}
