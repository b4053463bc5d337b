package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;

/**
 * This keeps the current and previous vehicle at one loop so that gap and following status can be
 * derived. Call newVehicle, read the results, then call replace.
 */
public class BRALEVAN_Multiple_Vehicle_Parameters {
	private final long followingMinTimeHeadwayMSecs;
	private long previousArrivalTime;
	private double previousSpeed;
	private double previousLength;
	private long currentArrivalTime;
	private double currentSpeed;
	private double currentLength;
	

	public BRALEVAN_Multiple_Vehicle_Parameters(long followingMinTimeHeadwayMSecs) {
		this.followingMinTimeHeadwayMSecs = followingMinTimeHeadwayMSecs;
	}
	// absolute difference between current-vehicle speed and previous-vehicle speed
	public double Speed_Differential() {
		return Math.abs(currentSpeed - previousSpeed);
	}

	// occupancy of the previous vehicle past the loop, calculated from
	// length of vehicle and speed.
	public long Previous_Occupancy() {
		// Speed is in km/h, divided by 3.6 to give m/s. The result is in milliseconds truncated to a
		// long, matching the millisecond arrival times. A speed of 0 divides by zero, which
		// gives Infinity and then Long.MAX_VALUE.
		return (long) (1000 * previousLength / (previousSpeed / 3.6));
	}

	// time that the previous vehicle clears the loop
	public long Previous_Departure_Time() {
		return previousArrivalTime + Previous_Occupancy();
	}

	// current-arrival-time - previous-departure-time (gap between vehicles, never negative)
	public long Gap_Time() {
		long result = currentArrivalTime - Previous_Departure_Time();
		if (result < 0)
			return 0;
		return result;
	}

	// current-arrival-time - previous-arrival-time
	public long Headway_Time() {
		return (currentArrivalTime - previousArrivalTime);
	}

	public void newVehicle(Vehicle vehicle) {
		currentArrivalTime = vehicle.getTime();
		currentSpeed = vehicle.getSpeed();
		currentLength = vehicle.getLength();
	}
	public void replace()
	{
		previousArrivalTime=currentArrivalTime;
		previousSpeed=currentSpeed;
		previousLength=currentLength;
	}
	
	public boolean following(){
		// Following means a gap below the configured minimum and a speed difference under 20. Both
		// conditions must hold.
		if (Gap_Time() < followingMinTimeHeadwayMSecs && Speed_Differential()<20)
			return true;
		else 
			return false;
	}
	public boolean freeFlowing() {
		return false == following();
	}
}
