/*
 * Holds a decoded Viper binary file header: timestamp, vehicle count, site and storage settings, a
 * class table and up to eight lane slots. getActualLanes filters the lane slots, and toStation
 * builds one station position for each kept lane, in slot order. toStation then copies identity,
 * road, description and speed limit from siteSettings. siteSettings and its BaseSettings must
 * therefore be set before toStation or getStationID is called.
 */
package com.caldelin.wim.viper;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.util.ArrayList;
import java.util.List;

public class ViperBinaryHeader extends ViperBinaryRecord implements TrafficFileDecoder.TrafficFileHeader {
	
	public boolean FILE_IS_ZIPPED;
	
	public final TimeUtils.DateTimeElements time = new TimeUtils.DateTimeElements();
	public int vehicleCount;
	public ViperBinarySite siteSettings;
	public ViperBinaryStorage storageSettings;
	/**
	 * Holds 257 slots, filled by position through setViperBinaryClass, so its i must be 0 to 256.
	 */
	public final ViperBinaryClass[] classes = new ViperBinaryClass[257];
	/**
	 * Holds eight fixed slots; unused ones may be null or have direction 0.
	 */
	public final ViperBinaryLane[] lanes = new ViperBinaryLane[8];
	
    public class ViperBinaryClass {
		public int index;
		public String description;
	}
	
	public List<ViperBinaryLane> getActualLanes() {
		ArrayList<ViperBinaryLane> result = new ArrayList<ViperBinaryLane>();
		for (int i=0; i<lanes.length;i++) {
			// Drops null slots and slots with direction 0, so result positions can differ from
			// slot indexes: slots {null, 3, 0, 5} give two lanes, at positions 0 and 1.
			if (!(lanes[i]==null || lanes[i].direction==0)) {
				result.add(lanes[i]);
			}
		}
		return result;
	}
	
		@Override 
		public String getStationID() {
			// Requires siteSettings to be set; the site number becomes the ID as a decimal string.
			return Integer.toString(siteSettings.site_number);
		}
	    
		@Override
		public boolean isMetricOrUSC() {
			// Reports true for every header.
			return true;
		}
		
		public long getDate() throws Exception {
			return time.getTimeInMillis();
		}
		
		public double[] getLatLng() throws Exception {
			// Both entries stay 0.0; no position is read from the header.
			double[] result = new double[2];
			return result;
		}
		
		public TrafficMonitoringStation toStation() {
			// This local list shadows the lanes field, so the loop indexes only the kept lanes.
			List<ViperBinaryLane> lanes = getActualLanes();
			TrafficMonitoringStation result = new TrafficMonitoringStation(lanes.size());
			for (int i=0; i<lanes.size(); i++) {
				Compass c = Compass.fromCode(lanes.get(i).direction);
				result.getPosition(i).setDirection(c);
				result.getPosition(i).setDescription(lanes.get(i).notes);
			}
			result.setClientID(getStationID());
			result.setLoggerSiteId(siteSettings.BaseSettings.siteId);
			result.setRoad(siteSettings.road_name_string);
			result.setDescription(siteSettings.site_name_string +" : "+siteSettings.location_string);
			result.setVolClassWIM(true, true, true, true);
			result.setSpeedLimit(siteSettings.speed_limit_kph);
			return result;
		}
		
    @Override
    public String toString() {
        // Adds 1 to the stored month, so a stored 0 prints as 1.
        return time.year + "/" + (time.month+1) + "/" + time.day + " - " + vehicleCount; 
    }
    
    public void setViperBinaryClass(int i, int index, String desc) {
        classes[i] = new ViperBinaryClass();
        classes[i].index = index;
        classes[i].description = desc;
    }
}
