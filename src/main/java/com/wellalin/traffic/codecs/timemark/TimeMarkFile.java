package com.wellalin.traffic.codecs.timemark;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.VehicleTallyRec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
* Timemark Gamma 
*/
public class TimeMarkFile
{
	/**
	 * The header also carries the raw header whose channel, tally and label tables the add methods
	 * fill in.
	 */
	public final TimeMarkHeaderRecord header = new TimeMarkHeaderRecord();
	
	private final List<TimeMarkVehicleRecord> vehicles = new ArrayList<TimeMarkVehicleRecord>();
	
	public void addVehicle(TimeMarkVehicleRecord rec) {
		vehicles.add(rec);
		// each new direction seen on a vehicle record gets the next channel number
		if (!vehicles_DirsToChannels.containsKey(rec.chDir)) 
			vehicles_DirsToChannels.put(rec.chDir, vehicles_DirsToChannels.size() + 1);
	}
	
	public Iterable<TimeMarkVehicleRecord> vehicles()
	{ 
		return vehicles; 
	}
	
	public int  numberOfVehicles()
	{ 
		return vehicles.size(); 
	}
	
	/**
	* This will contain all of the total tallies that are all of the classes for a given 
	* Channel, at a particular time and placed in a particular bin
	*/
	public final List<VehicleTallyRec> tallies = new ArrayList<VehicleTallyRec>();
	
	/**
	 * Direction to channel as first seen on vehicle records; channels are numbered from 1 in order
	 * of first appearance.
	 */
	private HashMap<String, Integer> vehicles_DirsToChannels = new HashMap<String, Integer>();
	/**
	 * Direction to channel taken from a monitoring station; when not empty it takes precedence
	 * over the vehicle map.
	 */
	private HashMap<String, Integer> station_DirsToChannels = new HashMap<String, Integer>();
	/**
	* For a Monitoring station (if available) returns the associated channel 
	*/
	public int getChannelFromStationDir(String dir) {
		// An unknown direction gives a null from the map, so the unboxing throws and -1 is
		// returned instead.
		try {
			return station_DirsToChannels.get(dir).intValue();
		}
		catch (Exception ex) {
			return -1;
		}
	}
	/**
	* Maps each monitored position's direction to its channel
	*/
	public void setChannelsToDir(TrafficMonitoringStation station) throws Exception {
		for (LoggingPosition lp : station.getMonitoredPositions()) {
			String dirTo = lp.getDirection().toString();
			station_DirsToChannels.put(dirTo, lp.getChannel());
		}
	}
	/** 
	* As it gets the Vehicle Records,  the dirs to Channel are set this way
	*/
	public int getChannelFromVehicleDir(String dir) {
		try {
			return vehicles_DirsToChannels.get(dir).intValue();
		}
		catch (Exception ex) {
			return -1;
		}
	}
	/**
	 * Unlike the getters above, an unknown direction here unboxes null and throws rather than
	 * returning -1.
	 */
	public int getChannelFromDir(String chDir) {
		return station_DirsToChannels.size() > 0 
			? station_DirsToChannels.get(chDir)
			: vehicles_DirsToChannels.get(chDir);
	}
	public Iterable<String> getDirs() {
		return station_DirsToChannels.size() > 0 
			? station_DirsToChannels.keySet()
			: vehicles_DirsToChannels.keySet();
	}
	
	
	/**
	* Adds an vehicle class tally to our TrafficRawFile
	* 
	*/
	public void addClassTally(String currentChannel, TimeUtils.DateTimeElements time, int[] countsVehType) throws Exception
	{
		// determine the channel (create it if needed)
		ChannelDirEnum dir
			= ChannelDirEnum.valueOf(currentChannel.toLowerCase().substring(0, 1));
		// Channels are keyed by the code of the direction taken from the first letter of the
		// channel name.
		ChannelData cd
			= header.rtdheader.S.getChannel( dir.getCode());
		if (cd == null) {
			cd = header.rtdheader.S.addChannel(dir.getCode());
			cd.to1.setDir(dir);
			// Only a newly created channel is recorded against the full channel name; later calls
			// reuse the existing channel.
			vehicles_DirsToChannels.put(currentChannel, cd.getChannelID());
		}
		// determine the bin number for our rec date
		long timeHour
			= RawFmtUtils.trimHour(time.getTimeInMillis()).getTimeInMillis();
		// create our vehicle tally rec for this (hour and bin)
		VehicleTallyRec tly = header.rtdheader.T.create(
				cd.getChannelID(), 0, timeHour);
		// load and total the counts in to our tally 
		int motorized = 0;
		// Each class count is also summed, so counts of 3, 5 and 2 give a motorized total of 10.
		for (int i = 0; i < countsVehType.length; i++)
		{ 
			tly.countsVehType.set(i, countsVehType[i]); 
			motorized += countsVehType[i];
		}
		tly.trafficmonitoring.totalMotorized = motorized;
		tallies.add(tly);
	}
	
	
	
	/**
	* Adds an axlecount tally to our TrafficRawFile
	* 
	*/
	public void addAxleTally(TimeUtils.DateTimeElements time, int axles) throws Exception
	{
		// determine the channel (create it if needed)
		ChannelData cd
			= header.rtdheader.S.getChannel(1);
		// Axle counts always go to channel 1, which is created on the first tally.
		if (cd == null) {
			cd = header.rtdheader.S.addChannel(1);
		}
		// determine the bin number for our rec date
		long timeHour
			= RawFmtUtils.trimHour(time.getTimeInMillis()).getTimeInMillis();
		// The minute picks the sub period within the hour, which with 15 minute tallies gives 1 to
		// 4.
		int period
			= header.rtdheader.T.TD.getHourlySubPeriod(time.minute);
		// create our vehicle tally rec for this (hour and bin)
		VehicleTallyRec tly = header.rtdheader.T.create(
				cd.getChannelID(), period, timeHour);
		// load the axle count in to our tally 
		tly.trafficmonitoring.totalMotorizedAxles = axles;
		tallies.add(tly);
	}
}
