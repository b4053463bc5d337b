package org.ixdalin.wimnet;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.filters.VehicleLocationFilter;

import java.util.ArrayList;

/**
 * calculates daily load spectra at each position of the site
 */
public class LoadSpectraByDay extends VehicleConsumer
{	
    
	/**
	 * subordinate filters producing the results
	 */
	private ArrayList<_DailySpectra> resultFilters = new ArrayList<_DailySpectra>();

    public LoadSpectraByDay()
    {
    	// The arguments to super are 1 and false.
    	super(1,false);
    }
	
	@Override public void beforeOpen() throws Exception
	{
		//get the site that we are connected to
		TrafficMonitoringStation spn = super.getSite();
		// open a _DailySpectra filter for each position in spn
		for (int i = 0 ; i < spn.size() ; i++)
		{
		    // create a VehicleLocationFilter. This has locid.
			int locid = spn.getPosition(i).getId();
			
			// Each position gets its own location filter feeding its own spectra filter, so
			// vehicles are split by locid before counting.
			VehicleLocationFilter v = new VehicleLocationFilter();
			v.setLocId(locid);

			_DailySpectra rep = new _DailySpectra(this,locid);			
			rep.setLocId(locid);
			resultFilters.add(rep);
			
			// join inputs
			v.join(rep);
			// join VLF to our super class
			super.join(v);
		}		
	}
	
	public void _print(int value) throws Exception
	{
		super.print(value);
	}
	public void _print(char value) throws Exception
	{
		super.print(value);
	}
	public void _print(double value) throws Exception 
	{
		super.print(value);
	}
	public void _println() throws Exception
	{
		super.println();		
	}
	
	/**
	 * Flushing gives each position's filter the chance to write its last, partly filled day before
	 * output closes.
	 */
	@Override protected void beforeClose() throws Exception
	{
		// flush subordinate filters
		for (int i = 0 ; i < resultFilters.size() ; i++)
		{
			_DailySpectra dls = resultFilters.get(i);
			dls.flushBeforeClose();
		}
	}
}
