/*
 * Accumulates integer counts keyed by year, statistic name and a monitoring-type index, and tracks
 * the first and last years seen. add() sums each count into a per-year PubSummary created on first
 * use, and getValue() reads it back, giving 0 for an unknown year or statistic. registerStat()
 * keeps an ordered list of statistic names of its own, which add() does not touch.
 */
package com.wellalin.traffic.publish;

import com.wellalin.traffic.common.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/** Coordinates and stores summaries of counts by published years, by type. Accumulates
 * values from many types, sites and years */
public class PublicationCountSummaries
{
    /**
     * 0 means no year recorded yet; add() treats it as unset.
     */
    private int firstYear;
    private int lastYear;
    private HashMap<Integer, PubSummary> years = new HashMap<Integer, PubSummary>();
    private ArrayList<String> stats = new ArrayList<String>();
        
    public String[] getStats()
    {
        String[] result = new String[stats.size()];
        stats.toArray(result);
        return result;
    }
    
    public void registerStat(String stat)
    {
        // Duplicates are ignored, and names keep the order they were first registered in.
        if (stats.indexOf(stat) == -1) {
            stats.add(stat);
        }
    }
    
    public void add(int year, String stat, int monitype, int count)
    {
        // Years before the traffic-counting epoch are dropped entirely: they are not counted and
        // do not widen the year range.
        if (year < TimeUtils.TRAFFIC_COUNTING_EPOCH().get(Calendar.YEAR)) {
            return;
        }
        if (year < firstYear || firstYear == 0) {
            firstYear = year;
        }
        if (year > lastYear) {
            lastYear = year;
        }
        PubSummary ps = years.get(year);
        if (ps == null) {
            ps = new PubSummary(year);
            years.put(year, ps);
        }
        // monitype indexes a five-slot array, so it must be 0 to 4.
        ps.set(stat, monitype, count);
    }
    
    public int getFirstYear() { return firstYear; }
    public int getLastYear() { return lastYear; }
    
    public int getValue(int year, String stat, int monitype)
    {
        PubSummary ps = years.get(year);
        if (ps == null) {
            return 0;
        }
        return ps.get(stat, monitype);
    }
    
    public class PubSummary
    {
        private PubSummary(int y) {
            year = y;
        }

        public final int year;
        /**
         * Each statistic maps to five counters, one for each monitoring-type index.
         */
        public final HashMap<String, int[]> statsByMonitype = new HashMap<String, int[]>();
        
        private void set(String stat, int moniType, int count)
        {
            int[] monitypes = statsByMonitype.get(stat);
            if (monitypes == null) {
                monitypes = new int[5];
                statsByMonitype.put(stat, monitypes);
            }
            // Counts add up, so adding 3 and then 4 for the same year, stat and type gives 7.
            monitypes[moniType] += count;
        }
        
        private int get(String stat, int moniType)
        {
            int[] monitypes = statsByMonitype.get(stat);
            if (monitypes == null) {
                return 0;
            }
            return monitypes[moniType];
        }
    }
    
}
