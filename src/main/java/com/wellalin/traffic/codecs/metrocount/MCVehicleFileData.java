/*
 * Holds the decoded vehicles and parse errors of one MetroCount vehicle file and builds hourly
 * tallies from them. convertMCVehsToTSVehs rebuilds the vehicle list from the raw records in
 * mcVehs. It first clears allEvents, so errors or tallies added earlier drop out of iteration.
 * addVehicle and addError each append to their own list and to allEvents, which the iterator walks
 * in insertion order. buildHourlyTalliesFromVehicles needs the vehicles already in place; it
 * appends one record per hour to tallies and allEvents, then counts each vehicle into its hour.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.Vehicle;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MCVehicleFileData implements Iterable<Object> {

    /**
     * Starts at Long.MAX_VALUE so the first vehicle's time always replaces it; lastTime starts at
     * 0 and only grows.
     */
    public long firstTime = Long.MAX_VALUE;
    public long lastTime;
    // MC vehicles
    // used for conversions (write to vehicles)
    public final List<MetrocountVehicleRec> mcVehs = new ArrayList<>();
    
    /**
     * Vehicles, errors and hourly tally records in the order they were added.
     */
    private final List<Object> allEvents = new ArrayList<>();
    public final MetrocountHeader header;
    private final List<Vehicle> vehicles = new ArrayList<>();
    
    public final List<Exception> errors = new ArrayList<Exception>();
    public final List<HourlyTallyRecord> tallies = new ArrayList<>();
    
    public LocationBindingEnum locBinding = LocationBindingEnum.dschannel;
    public MCVehicleFileData(MetrocountHeader header) {
    	this.header = header;
    }
    
    /**
     * Set only by convertMCVehsToTSVehs, when any vehicle record has numberOfGroups > 0; nothing
     * sets it back to false.
     */
    private boolean hasngroups=false;
    public boolean hasAxleGroups() {
    	return hasngroups;
    }
    
    public int numberOfVehicles() {
    	return vehicles.size();
    }
    public Iterable<Vehicle> vehicles() {
    	return vehicles;
    }
    public void addVehicle(Vehicle v) {
    	vehicles.add(v);
    	allEvents.add(v);
    	if (v.getTime()<firstTime)
    		firstTime=v.getTime();
    	if (v.getTime()>lastTime)
    		lastTime=v.getTime();
    		
    }
    public void addError(Exception e) {
    	errors.add(e);    	
    	allEvents.add(e);
    }
    
	@Override
	public Iterator<Object> iterator() {
		return allEvents.iterator();
	};
	
	public void buildHourlyTalliesFromVehicles(final int NUMBER_CLASSES, final double speedBinLengthKph) throws Exception {
		 if (this.numberOfVehicles()==0) return;
		 
	     long _firstTime=this.firstTime;
	     long _lastTime=this.lastTime;
	     // A profile filter time replaces the observed span: FilterTime[0] is the start and
	     // FilterTime[1] the end.
	     if (this.header.profile.hasFilterTime()) {
	    	 _firstTime = this.header.profile.FilterTime[0];
	    	 _lastTime = this.header.profile.FilterTime[1];
	     }
	     
	     // One channel per location id; if several vehicles share a location id with different
	     // channels, the last vehicle seen sets the value.
	     HashMap<Integer,Integer> locid_channel = new HashMap<Integer,Integer>();
	     for (Vehicle vehicle : this.vehicles) {
	    	 locid_channel.put(vehicle.getLocId(),vehicle.getChannel());
	     }
	     int[] locids = new int[locid_channel.size()];
	     int[] channels = new int[locid_channel.size()];
	     int i=0;
	     for (Map.Entry<Integer,Integer> e : locid_channel.entrySet()) {
	    	 locids[i] = e.getKey();
	    	 channels[i] = e.getValue();
	    	 i++;
	     }
	     
	     HashMap<Long,HourlyTallyRecord> tallyByTime = new HashMap<Long,HourlyTallyRecord>();
	     // Records start at the hour that contains the first time. With first 08:20 and last
	     // 10:05, records are made for 08:00, 09:00 and 10:00. If last is exactly 10:00, no 10:00
	     // record exists, and vehicles at that instant are skipped in the second pass.
	     GregorianCalendar gc = TimeUtils.newCalendar(_firstTime);
	     TimeUtils.resetHour(gc);
	     
	     // 1st pass, make records
	     while (gc.getTimeInMillis()<_lastTime) {
	    	 HourlyTallyRecord rec = this.header.createHourlyTallyRecord(locids,channels,gc.getTimeInMillis(),false,NUMBER_CLASSES,speedBinLengthKph);
	    	 gc.add(GregorianCalendar.HOUR_OF_DAY, 1);
	    	 this.tallies.add(rec);
	    	 tallyByTime.put(rec.getTime(), rec);
	    	 this.allEvents.add(rec);
	     }
	     
	     // 2nd pass, populate with vehicles
	     for (Vehicle vehicle : this.vehicles) {
	    	 GregorianCalendar vehGC = TimeUtils.newCalendar(vehicle.getTime());
		     // resetHour returns the hour-start millis, which is the key of tallyByTime. Vehicles
		     // outside the record range, or whose location id is not in the record, are skipped.
		     long hour = TimeUtils.resetHour(vehGC);
		     HourlyTallyRecord htr = tallyByTime.get(hour);
		     if (htr==null)
		    	 continue;
		     HourlyTallyRecord.HourlyChannelTally hct = htr.getHourlyChannelTallyByLocID(vehicle.getLocId());
		     if (hct==null)
		    	 continue;
		     hct.getHourlySummary().addVehAndClassCount(vehicle.getVehicleClass(),1);
		     // Speed bins are counted only for a positive bin length. If getBin throws, only the
		     // speed count is lost; the class count is already added.
		     if (speedBinLengthKph>0) {
		    	 try {
			    	 int speedBin = TrafficMath.getBin(0,speedBinLengthKph, vehicle.getSpeed());		    	 
			         hct.getHourlySummary().addSpeedCount(speedBin,1);		         
		    	 } catch (Exception ignore) {}
		     }
	     }
	    
	}
	/**
	 * Resets the time bounds and rebuilds vehicles from mcVehs, skipping records not flagged as
	 * vehicles.
	 */
	public void convertMCVehsToTSVehs(boolean convertARXToIxdalin94M) {
		vehicles.clear();
		allEvents.clear();
		firstTime = Long.MAX_VALUE;
		lastTime=0;
		for (MetrocountVehicleRec next : this.mcVehs) {
			if (next.recordIsVehicle) {
				if (next.numberOfGroups>0) hasngroups=true;
				Vehicle v = next.toVehicle(locBinding,convertARXToIxdalin94M,header);
				this.addVehicle(v);
			}
		}
	
	}
}
