package com.wellalin.traffic.traveltime;

import com.wellalin.traffic.common.WimnetTally;

/*
 *
 * Replace this to implement more complicated travel time calculation.
 * Methods may throw exceptions if travel time becomes too high.
 *
 */

public class TravelTimeCalculator 
{
	private WimnetTally tally;
	
	public TravelTimeCalculator( WimnetTally tally )
	{
		setTally( tally );
	}
	
	public void setTally( WimnetTally value )
	{
		this.tally = value;
	}
	
	/**
	 * Average speed is taken in km/h and divided by 3.6 to get m/s, so 1000 m at 36 km/h gives 100
	 * seconds.
	 */
	public double getTimeToTravel( int metres ) throws TravelTimeException
	{
		double result = 0.0d;
		
		try
		{
		  result = (double) metres / (tally.getAvgSpeed() / 3.6d);
		}
		catch ( Exception e )
		{
		  result = 0.0d;
		}
		// More than an hour of travel is rejected with an exception carrying the computed value.
		if ( result > 3600.0d )
		{
			throw new TravelTimeException( this, result );
		}
		return result;
	}
	
	public double vehicleTimeTravelled( int metres ) throws TravelTimeException
  	{
		// Scales the per-vehicle time by the tally's vehicle count and propagates the same
		// one-hour limit.
		return getTimeToTravel( metres ) * (double)tally.getVehCount();
	}
	
	public double getTravelDistance()
	{
		return tally.getAvgSpeed() * 1000.0d;
	}
}
