package org.bralevan.wimnet;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.util.GregorianCalendar;

/**
 * Base class for RecordTraffic Record fields. See WIMNet documentation.
 * */
public class RecordTraffic {

    /** Record Code */
    public int Record_Code;
    /** Edit Code */
    public int Edit_Code;
    /** Summary Logical Lane Number */
    public byte Logical_Lane_Number;
    /** Duration of the summary */
    public int Duration_of_the_summary;
    /** Time stamp from the start of the summary in milliseconds */
    public long Date_Time;
    
    
    /**
     * Calendar is created on first use and reused afterwards, so repeated hour/minute lookups on
     * one record do not allocate a new calendar each time.
     */
    private GregorianCalendar gc = null;
    /** Hour from DateTime */
    public int getHour() {
    	if(gc== null) {
    		gc = TimeUtils.newCalendar(Date_Time);
    	} else {
    		// Date_Time may change after the calendar was built, so it is re-set on every call
    		// rather than read from the cached state.
    		gc.setTimeInMillis(Date_Time);
    	}
    	return gc.get(GregorianCalendar.HOUR_OF_DAY);
    }
    /** Minute from DateTime */
    public int getMinute() {
    	if(gc== null) {
    		gc = TimeUtils.newCalendar(Date_Time);
    	} else {
    		gc.setTimeInMillis(Date_Time);
    	}
    	return gc.get(GregorianCalendar.MINUTE);
    }

    /** Return TRUE if DateMinutes is an hour */
    public boolean isHour() {
    	// Only the minute field is checked, so any time stamp at minute zero counts, whatever its
    	// seconds.
    	return getMinute() == 0; 
    }
    
    
    /** Add vehicle details to record. Defined by implementing class. */
    public void add(Vehicle veh) { }
    
    /** Add details to tally */
    public void fromTally(WimnetTally tally) { }
    
    /** Round speed to the nearest integer */
    public int roundSpeed(double speed) {
    	// Math.round rounds halves upwards, e.g. 59.5 gives 60 and -0.5 gives 0.
    	return (int) Math.round(speed);
    }
}
