package solvedex.domod;

import solvedex.domod.time.SolveDexTime;
import solvedex.domod.time.TimeCyclesEnum;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A set of counts with index times (for instance, 15 min counts).
 * 
 */
public class CountData implements Iterable<CountData.Index_Value> {

    private long countID;

    /**
     * @return countID
     */
    public long getCountID() { return countID; }

    public void changeCountID(long value) { countID = value; }

    public long classSystemID;
    public final int numberOfClasses;
        
    /**
     * count station or classification station, when one station.
     *  when flow count stations, points to start of flow.
     */
    public long geoLocationID_Origin;
    
    /**
     * destination geolocation for flow count stations.
     */
    public long geoLocationID_Destination;

    
    /**
     * An attempt at labeling categories.  This can be ignored.
     */
    public String statisticName;
    
    /**
     * Vehicles, bicycles, etc.
     */
    public String units;

    public String url;
    
    /**
     * 15 minutes, 60 minutes (hourly), 1 hr: 0000-2300, 24 hrs: 0:15, 0:30, 0:45, 1:00 -> 24:00;
     */
    public final TimeCyclesEnum period;

    
    /**
     * A flow needs a positive destination that differs from the origin; zero or the origin itself
     * means a single station.
     */
    public boolean isFlow() { 
            // NOT SAME LOCATION:
        return geoLocationID_Destination > 0 
                && geoLocationID_Destination != geoLocationID_Origin;
    }
    /**
     * Data saved with certain statistics attached.  May have no index values.
     * @param countID countID
     */
    public CountData(long countID, TimeCyclesEnum periodType,  
            int numberOfClasses,
            long geolocID_Origin, long geolocID_Destination) { 
        // Counts start empty; the list is filled later through add.
        this.countID = countID;
        this.period = periodType;
        this.numberOfClasses = numberOfClasses;
        this.geoLocationID_Origin = geolocID_Origin;
        this.geoLocationID_Destination = geolocID_Destination;
    }
    
    /**
     * Entries stay in insertion order, so first and last times depend on callers adding them in
     * time order.
     */
    private ArrayList<Index_Value> index_values = new ArrayList<>();

    public int size() { return index_values.size(); }

    @Override
    public Iterator<Index_Value> iterator() { return index_values.iterator(); }
        
    
    /**
     * The period index comes from the period type applied to this time, and the value array is
     * sized by numberOfClasses.
     */
    public Index_Value add(SolveDexTime time, double[] values) { 
        Index_Value result = newIndex_Value(this.period.getPeriod(time), numberOfClasses); 
        // Values longer than numberOfClasses throw; shorter arrays leave the trailing classes at
        // zero.
        result.setValues(values);
        // The time is copied, so later changes to the caller's time object do not touch the stored
        // entry.
        result.time.copyFrom(time);
        this.index_values.add(result);
        return result;
    }
    
    /**
     * Adds the entry as given, without checking its class count or period.
     */
    public void add(Index_Value data) { this.index_values.add(data); }
    
    /**
     * Returns null when there are no entries; the returned time is the stored object, not a copy.
     */
    public SolveDexTime getFirstTime() {
        return (this.index_values.size() > 0) ? this.index_values.get(0).time : null;
    }
    
    public SolveDexTime getLastTime() {
        return (this.index_values.size() > 0) ? this.index_values.get(this.index_values.size()-1).time : null;
    }
    
    

    
    public static Index_Value newIndex_Value(int periodIndex, int cats) {
        return new Index_Value(periodIndex, cats);
    }
    
    /**
     * One indexed row of counts; ordering compares only the time, so two entries at the same time
     * compare equal.
     */
    public static class Index_Value implements Comparable<Index_Value> {
        
        public final int periodIndex;
        public final double[] countValues;
        public final SolveDexTime time = new SolveDexTime();
        
        private Index_Value(int periodIndex, int numberOfClasses) {
            this.periodIndex = periodIndex;
            this.countValues = new double[numberOfClasses];
        }

        public void setValues(double[] values) {
            System.arraycopy(values, 0, this.countValues, 0, values.length);
        }

        @Override
        public int compareTo(Index_Value o) {
            return this.time.compareTo(o.time);
        }
    }
    
}
