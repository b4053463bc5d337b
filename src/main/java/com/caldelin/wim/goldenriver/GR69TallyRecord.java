package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import solvedex.traffic.formats.TimedObject;

/**
 * Holds the decoded information about the speeds and classes on one lane within
 * one hour
 * 
 */
public class GR69TallyRecord implements TimedObject {
	
	/** Holds the counts by speed */
	private int[] speeds = new int[12];
	
	
	/** Holds the counts by class */
	private int[] classes = new int[13];
	
	/** Speed limit in kph */
	private final int speedLimit;
	
	/** "Time stamp" of the record */
	private long date;
	
	/** Hour in the day of this record */
	private int hour;
	
	/** Number of the lane for this record */
	private int lane;
	
	/**
	 * The speed limit is truncated, so 99.9 becomes 99.
	 */
	public GR69TallyRecord(double speedLimit, int lane) {
		this.speedLimit = (int)speedLimit;
		this.lane = lane;
	}
	
	/**
	 * Converts a WiM.Net tally into a GR69TallyRecord.
	 * 
	 * Expects properties "sp0" to "sp11", "lane", "sp5" in the tally.
	 * @param tally the WiM.Net tally to convert
	 * @return the converted record
	 */
	public static GR69TallyRecord convert(WimnetTally tally) {
		// A missing sp5 gives a limit of 100, and a missing lane gives lane 1.
		int speedlim = tally.getProperty("sp5", 100);
		GR69TallyRecord record = new GR69TallyRecord(speedlim, tally.getProperty("lane", 1));
		record.setDate(tally.getTime());
		for (int i = 0; i < 12; i++)
			record.speeds[i] = tally.getProperty("sp"+i, 0);
		for (int i = 0; i < 13; i++)
			record.classes[i] = tally.getVehClassCount(i+1);
		return record;
	}
	
	public void write(WimnetTally tally) {
		tally.setProperty("lane", lane);
		
		for (int i = 0; i < speeds.length; i++)
			tally.setProperty("sp"+i, speeds[i]);
		
		for (int i = 0; i < classes.length; i++)
			tally.setVehClassCount(i+1, classes[i]);
		// This sets the class count to 13, so all the classes written above are kept.
		tally.setNumberOfClassTallies(classes.length);
	}
	
	public void setDate(long date) {
		this.hour = TimeUtils.getHour(date);
		this.date = date;
	}
	
	public void addVehicle(Vehicle vehicle) {
		addVehicle(vehicle.getVehicleClass(), vehicle.getSpeed());
	}
	
	public void addVehicle(int vehClass, double speedKPH) {
		// The class must lie between 1 and 13, otherwise the array index goes out of bounds.
		classes[vehClass-1]++;
		speeds[getSpeedBin(speedKPH)]++;
	}
	
    /**
     * Returns the time of this object
     *
     * @return the time in epoch millis
     */
	@Override
	public long getTime() {
		return date;
	}
	
	public long getDay() { return this.date; }
	public int getHour() { return this.hour; }
	public int getLane() { return this.lane; }
	/**
	 * These return the internal arrays, so changes made by the caller alter this record.
	 */
	public int[] getClasses() { return this.classes; }
	public int[] getSpeeds() { return this.speeds; }

	/**
	 * Gets the speed bin of a particular speed value.
	 * Speeds less than (speed limit - 30) go into bin 0.
	 * Speeds at or above (speed limit + 20) go into bin 11.
	 * Speeds in between go into bins 1 to 10, 5 kph wide.
	 * 
	 * @param speedKPH the speed in kph
	 * @return the speed bin index
	 */
	private int getSpeedBin(double speedKPH) {
		if (speedKPH < speedLimit - 30)
			return 0;
		if (speedKPH >= speedLimit + 20)
			return 11;
		
		// With a limit of 100: 70 to 74.9 gives bin 1, 115 to 119.9 gives bin 10, 120 and above
		// gives bin 11, and below 70 gives bin 0.
		return ((int)speedKPH - (speedLimit - 30))/5+1;
	}
	
}
