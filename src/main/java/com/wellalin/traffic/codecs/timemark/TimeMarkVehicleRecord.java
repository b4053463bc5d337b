/*
 * Holds one vehicle's values read from a TM file and turns them into a Vehicle in toVehicle, which
 * asks the owning TimeMarkFile for the channel of chDir and applies that file's header speed and
 * length scales. Date and time can arrive separately and are summed into one timestamp.
 * setNumAxles allocates the spacing array, so it must come before per-index spacings are set. Axle
 * strikes are appended through addAxleStrike and read back by index below numberOfStrikes.
 */
package com.wellalin.traffic.codecs.timemark;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

/**
* Represents the vers records in a TM traffic file
*/
public class TimeMarkVehicleRecord implements TrafficFileDecoder.VehicleRecordBuilder
{
	public int vehicleId;
	public String chDir;
	private long dateTime;
	private int numAxles;
	private double axleSpacing[];
	public int rule;
	public int vehClass;
	public double speed;
	public double gap;
	public double acceleration;
	/** The axle strikes recorded for this vehicle
	*/
	private int numberOfAxleStrikes = 0;
	/**
	 * Strikes fill this array in order; numberOfAxleStrikes counts the filled slots.
	 */
	private TimeMarkAxleStrikeRecord[] axleStrikes = new TimeMarkAxleStrikeRecord[100];
	
	public static class TimeMarkAxleStrikeRecord
	{
		public long[] strikeTimes = new long[4];
		public int travelTime ;
		public int timeBetweenAxles;
		public int force;
		
		/**
		 * A strike time above zero counts as a hit; sensorId indexes the four strike times, 0 to
		 * 3.
		 */
		public boolean wasStruck( int sensorId)
		{
			return strikeTimes[sensorId] > 0;
		}
	}
	
	
	private final TimeMarkFile file;
	public TimeMarkVehicleRecord(TimeMarkFile f) { 
		super(); 
		file = f;
	}
	
	
	/**
	 * Creates the strike in the next free slot and returns it for the caller to fill.
	 */
	public TimeMarkAxleStrikeRecord addAxleStrike()
	{
		axleStrikes[numberOfAxleStrikes] 
				= new TimeMarkAxleStrikeRecord();
		numberOfAxleStrikes ++;
		return axleStrikes[numberOfAxleStrikes-1];
	}
	public int numberOfStrikes() { return numberOfAxleStrikes; }
	public TimeMarkAxleStrikeRecord getAxleStrike(int i) { return axleStrikes[i]; }
	
	@Override
	public Vehicle toVehicle() {
		final Vehicle result = new Vehicle(numAxles);
		result.setId(vehicleId);
		result.setChannel(file.getChannelFromDir(chDir));
		result.setTime(dateTime);
		result.setVehicleClass(vehClass);
		// With a feet or inches header SPEED_SCALE is 1.609344, so a speed of 50 becomes about
		// 80.47.
		result.setSpeed(file.header.SPEED_SCALE * speed);
		result.getAxle(0).setSpacing(gap * file.header.LENGTH_SCALE);
		// raw spacings are scaled to meters by the header's length scale
		int length = 0;
		// Axle idx takes the spacing stored at idx-1; with LENGTH_SCALE 0.1 and three axles,
		// spacings 45 and 13 become 4.5 and 1.3 on axles 1 and 2.
		for(int idx = 1; idx < numAxles; idx++) {
			final double spc = file.header.LENGTH_SCALE * axleSpacing[idx - 1];
			result.getAxle(idx).setSpacing(spc);
			length += spc;
		}
		return result;
	}
	
	class TMVehicleStatusRec
	{
		private int myrule;
		private double myAccel;
		
		public TMVehicleStatusRec(int r, double acc)
		{
			myrule = r;
			myAccel = acc;
		}
		// the speed limt rule violated if any
		public int getRule() { return myrule; }
		public double getAcceleration() { return myAccel; }
	}
	
	public long getTime()
	{
		return dateTime;
	}
	/** because of the way in which the file can store the time and date
	they may be stored seperately
	*/
	public void setDate(long datePortion)
	{
		// Adds rather than assigns, so setDate and setTime give their sum in either order, while
		// setDateAndTime replaces the value.
		dateTime += datePortion;  
	}
	public void setTime(long timePortion)
	{
		dateTime += timePortion;  
	}
	public void setDateAndTime(long value)
	{
		dateTime = value;
	}
	public int getNumAxles() { return numAxles; }
	/**
	 * The new array is all zeros, so per-index spacings set earlier are lost.
	 */
	public void setNumAxles( int value) { axleSpacing =  new double[value]; numAxles = value; }
	public double[] getAxleSpacing() { return axleSpacing; }
	public void setAxleSpacing(double[] value) { axleSpacing = value; }
	public void setAxleSpacing(int axleId, double value)
	{
		axleSpacing[axleId] = value ; 
	}
}
