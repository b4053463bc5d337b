package com.wellalin.traffic.thirdparty.sidra;

import com.wellalin.traffic.common.Compass;

/**
 * Provides pedestrian and vehicle data for a specific movement. 
 * 
 */
public class SidraVolumeData {

    /**
     * Counts for each way a pedestrian can cross one leg.
     */
    public class SidraPedestrianData {

        public int FullCrossing;
        public int Stage1;
        public int Stage2;
        public int SlipLaneCrossing;
    }

    public class SidraClassData {

        public int volume;


        /**
         *  This is the approach based on peak flow factor.
         */
        public double peakFlowFactor;
        
        /**
         *  This is another way of applying a custom peak-flow, as a direct scalar
         *  vs. the PFF comparison.
         */
        public double flowScale;

        public double growthRate;
    }
    /**
     * Indexed by compass code, nine entries, all created in the constructor.
     */
    private final SidraPedestrianData[] Peds;
    public final SidraClassData Light, Heavy;

    /**
     * Throws if the leg's code falls outside 0 to 8.
     */
    public SidraPedestrianData getPed(Compass leg) {
        return Peds[leg.code()];
    }

    public SidraVolumeData() {
        Peds = new SidraPedestrianData[9];

        for (int i = 0; i < Peds.length; i++) {
            Peds[i] = new SidraPedestrianData();
        }

        Light = new SidraClassData();
        Heavy = new SidraClassData();
    }
}
