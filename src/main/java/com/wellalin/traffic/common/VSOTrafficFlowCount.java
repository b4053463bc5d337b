package com.wellalin.traffic.common;

/** Speed, occupancy and volume counted across a single line or lane.
 */
public class VSOTrafficFlowCount {
	
	/** default value = 0.0   */
	public double SpeedKph;
	
	/** Occupancy in percent, 0..100 inclusive */
	public double OccupancyPct;
	
	/** default value = 0 
	 *  Indicates vehicle throughput count   */
	public int Volume;
	
	public double getOccupancySeconds(long duration_msecs) {
		// For example, 25% over 60000 ms gives 15 seconds.
		return (OccupancyPct / 100) * duration_msecs / 1000;
	}
	
	/**
	 * 
	 * @param duration_msecs
	 * @return average vehicle flow rate per hour over a specified duration. 
	 */
	public double getFlowRate(long duration_msecs){
		// For example, 50 vehicles over 15 minutes is 0.25 hour, which gives 200 per hour; a zero
		// duration gives infinity or NaN.
		double fractionOfHour = (double)duration_msecs / TimeUtils.MSEC_IN_HOUR ;
		return Volume / fractionOfHour;
	}

	/**
	 * Density (per km): hourly flow divided by speed.
	 * @param duration_msecs
	 * @return density, or 0.0 if no speed is available.
	 */
	public double getDensity(long duration_msecs){
		// Despite the name, the guard checks for a non-zero speed, which prevents division by
		// zero.
		if (!hasOccupancy()) return 0;
		double flow_per_hour = Volume / (duration_msecs / (double)TimeUtils.MSEC_IN_HOUR);
		return flow_per_hour / SpeedKph;
	}

	public boolean hasOccupancy(){ return SpeedKph != 0;}
	
	public double SumOfSpeeds(){return SpeedKph * Volume;}

	public void clear() {
		OccupancyPct = 0.0;
		Volume = 0;
		SpeedKph = 0.0;
	}
}
