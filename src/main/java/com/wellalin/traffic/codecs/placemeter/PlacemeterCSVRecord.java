package com.wellalin.traffic.codecs.placemeter;

/**
* A reading from a PlacemeterMeasurementPoint
*/

public class PlacemeterCSVRecord{

    public String Time_zone;
    public String Time_zone_offset;
    public long Time_period_start;
    public long Time_period_end;

    /**
    * @return the number of minutes in the period
    */
    public int periodMinutes(){
        // Whole minutes, truncated. For example, 10:00:00 to 10:15:00 is 900000 ms, and 900000 /
        // 60000 = 15.
        return (int)((Time_period_end-Time_period_start)/60000);
    }

    /**
    * A count for each location
    */
    public final ClassifiedCount[] counts;

    /**
    * Counts for a specific location
    */
    public class ClassifiedCount{
        public int all;
        public int bike,peds;
    }
    
    /**
     * locs is the header's metric count, giving one count per location column. All counts start at
     * zero.
     */
    public PlacemeterCSVRecord(int locs){
        counts =new ClassifiedCount[locs];
        for(int i =0;i<locs;i++) counts[i] =new ClassifiedCount();
    }
}
