package org.ixdalin.wimnet;

public class AusLinkCalculator
{
	
	
	/**
	 * average ESA over stations, each station weighted by its vehicles per recording day
	 */
	public static double calculateOneClass(double[] TotalESA_at_station, double[] NumberOfVehicles_at_station, double[] DaysRecording_at_station)
	{
		double numerator = 0.0 ;
		double denominator = 0.0 ;
		for (int s = 0 ; s < TotalESA_at_station.length ; s++)
		{
			// A station with zero recording days divides by zero and yields infinity or NaN, which
			// then spreads into the result.
			numerator +=   TotalESA_at_station[s] * NumberOfVehicles_at_station[s] / DaysRecording_at_station[s] ;
			denominator += NumberOfVehicles_at_station[s] / DaysRecording_at_station[s] ;
		}
		// No stations, or stations with no vehicles, return 0.0 rather than NaN.
		if (denominator > 0.0)
			return numerator / denominator ;
		else
			return 0.0 ;
	}
	
	
}
