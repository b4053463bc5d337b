package com.caldelin.wim.sensys;

public class SensysLaneRec {
//# LaneID                 is the lane identification as a string
//# OccupancyPct           is how much time axles are detected in average
//# Total_Vehs             is how many vehicles have been detected
//# Speed_Avg              is the global average vehicle speed
//# Speed_Median           is the global speed median (50-percentile)
    
    public final String LaneID;
    
    public double OccupancyPct;
    public int Total_Vehs;
    public double Speed_Avg;
    public double Speed_Median;
    
    public SensysLaneRec(String LaneID) {
        this.LaneID = LaneID;
    }

    /**
     * Speed counts as present only when strictly positive, so a zero average marks the interval as
     * having no speed data.
     */
    public boolean hasSpeed() { return Speed_Avg > 0; }
    
//# bins of vehicles by length; vehicles not counted in any bin
//# make up the error count.
    
    public final int[] Length_Bins = new int[5];
    
    /**
     * Sums all five bins, including any the parser leaves at zero.
     */
    public int getLengthBinsSum() {
        int result = 0;
        for (int l: Length_Bins) result += l;
        return result;
    }
    
    /**
     * Negative if the bins hold more vehicles than Total_Vehs; e.g. 12 vehicles with bins summing
     * to 10 gives an error count of 2.
     */
    public int getErrorBin() { return Total_Vehs - getLengthBinsSum(); }
    
    @Override public String toString() { return LaneID + " " + Total_Vehs; }
}
