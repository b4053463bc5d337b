/*
 * Turns each vehicle's axles into timed entries in a 30-slot AxleCache, then asks
 * VehicleRecognitionAlgorithm whether a vehicle can be taken from it. When a rule matches, that
 * many axles are extracted and marked inactive in the cache. doFilter always returns true, so the
 * input vehicle itself passes on.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.Vehicle;

/**
 * Congestion analyser that pushes every axle into an axle cache and uses a
 * VehicleRecognitionAlgorithm to identify vehicles to extract from it.
 */
public class VehicleCongestedSplitter2 extends VehicleFilter
{	
	private SplitterPrinter printer = new SplitterPrinter();
	
	private VehicleRecognitionAlgorithm algorithm;

	public VehicleCongestedSplitter2( )
	{
		// cache is declared below, but field initialisers run before this body, so it is already
		// built.
		algorithm = new VehicleRecognitionAlgorithm( cache );
	}

	private AxleCache cache = new AxleCache( 30 );

	protected boolean doFilter( Vehicle vehicle )
		throws Exception
	{
		if( vehicle == null ) return false;

		if( vehicle.numberOfGroups() == 0 )
			vehicle.reclassifyGroups();

		long inc = 0;
		long time = vehicle.getTime( );
		
		double speedKPH = vehicle.getSpeed();
		int naxles = vehicle.numberOfAxles(); 
		
		try { 
			for( int i = 0; i < naxles; ++i )
			{
				Axle a = vehicle.getAxle( i );
				
				// Each axle's time is the previous time plus spacing / km/h × 3600 (5 at 36 km/h
				// adds 500).
				inc = (long) (a.getSpacing() / speedKPH * 3600);
					
				time += inc;
		
				cache.pushAxle( time, a.getMass(), speedKPH);
			}
		} catch( ArrayIndexOutOfBoundsException ex ) { 
			// no room left in the cache
			resetCache( );
		}

		int ruleId = algorithm.canExtractVehicle(); 
		
		if( ruleId > 0 ) 
		{ 
			// The algorithm reports the last axle's index, so one is added to get the count.
			int countAxles = 1 + algorithm.getExtractionAxleId( );

			extractVehicle( countAxles );
			
			cache.markInactive( countAxles );
		}
		
		return true;
	}

	private Vehicle extractVehicle( int countAxles )
	{
		Vehicle result = new Vehicle( countAxles );
		
		
		AxleItem item = cache.getAxleFromSlot( cache.startVehicleSlot );  
		
		result.setTime( item.time );
		result.setSpeed( item.speedMetersPerSecond * 3.6 );
		
		for( int i = 1; i < countAxles; i++ )
		{ 
			item = cache.getAxleFromIndex( i );
			
			result.getAxle( i ).setSpacing( item.spacing );
			result.getAxle( i ).setMass( item.mass );
		}
		
		return result;
	}
	
	private void resetCache( )
	{
		System.out.println( "Congested splitter Cache was reset" );
	}
}
