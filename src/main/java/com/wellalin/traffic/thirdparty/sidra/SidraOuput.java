package com.wellalin.traffic.thirdparty.sidra;

/**
 * Combines all of the data required by SIDRA (or similar) to perform a signal optimization.
 * 
 */
public class SidraOuput {

    /**
     * Unit time for volumes, in minutes
     */
    public int Unit_Time_for_Volumes_Mins = 60;

    /**
     * Often 15 minutes
     */
    public int Peak_Flow_Period_Mins = 15;

    /**
     * The actual traffic data
     */
    public final SidraFromToVolumeMatrix traffic = new SidraFromToVolumeMatrix();
    
    
}
