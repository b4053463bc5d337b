/*
 * Groups the SensysRec records of one aggregation period in the order they were added, and folds
 * their per-lane figures into a single lane summary. getTime reports startPeriod, which the caller
 * sets after filling recs. getSummary expects every entry in recs to be a SensysRec that holds the
 * requested lane.
 */
package com.caldelin.wim.sensys;

import solvedex.traffic.formats.TimedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SensysRecList implements TimedObject {
    
    public long startPeriod;
    
    @Override public long getTime()  { return startPeriod; }
    
    public final List<TimedObject> recs = new ArrayList<TimedObject>();
    
    public SensysRec get(int index) { return (SensysRec)recs.get(index); }
    public int size() { return recs.size(); }
    
    /**
     * Lane IDs come only from the first record, so an empty list throws here.
     */
    public Set<String> getLaneIDs() { return get(0).lanesByID.keySet(); }
    
    /**
     * Adds up vehicle counts and length bins, averages occupancy over the records, and weights
     * each record's speeds by its length-bin total. Records whose Speed_Avg is zero or below add
     * nothing to the speeds. For example, speeds 50 and 80 with bin sums 10 and 30 give (500 +
     * 2400) / 40 = 72.5.
     */
    public SensysLaneRec getSummary(String laneID) {
        SensysLaneRec result = new SensysLaneRec(laneID);
        double sumOfSpeed_Avg = 0;
        double sumOfSpeed_Median = 0;
        double sumOfOccupancyPct = 0;
        int countOfSpeeds = 0;
        for (int recID = 0; recID < size(); recID++) {
            // Every record must hold laneID; otherwise r is null and the next line throws.
            final SensysLaneRec r = get(recID).lanesByID.get(laneID);
            result.Total_Vehs += r.Total_Vehs;
            sumOfOccupancyPct = sumOfOccupancyPct + r.OccupancyPct;
            for (int binID = 0; binID < 5; binID++) 
                result.Length_Bins[binID] += r.Length_Bins[binID];
            if (r.hasSpeed()) {
                final int lbs = r.getLengthBinsSum();
                sumOfSpeed_Avg += r.Speed_Avg * lbs;
                sumOfSpeed_Median += r.Speed_Median * lbs;
                countOfSpeeds += lbs;
            }
        }
        // Occupancy is a plain mean over records, not weighted by vehicles; an empty list gives
        // NaN.
        result.OccupancyPct = sumOfOccupancyPct / size();
        // With no speed-bearing records both speeds stay 0, so hasSpeed() on the summary is false.
        if (countOfSpeeds > 0) {
            result.Speed_Avg = sumOfSpeed_Avg / countOfSpeeds;
            result.Speed_Median = sumOfSpeed_Median / countOfSpeeds;
        }
        return result;
    }
    
    @Override public String toString() { return getTime() + " " + size(); }
}
