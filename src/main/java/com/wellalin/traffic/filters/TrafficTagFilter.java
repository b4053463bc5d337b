package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;

/**
 * <br/>Works for vehicles and tallies.
 * If an incoming object carries any traffic tag within the tag bit mask it is removed.
 */
public class TrafficTagFilter extends VehicleFilter {

	// With no mask given, every tag bit counts, so any tagged object is removed.
	private int tagBitMask = ~0;
	
	/**
	 * Allows the process sequence to configure the value
	 */
	public TrafficTagFilter(){}
	
	public TrafficTagFilter(int tagBitMask){
		this.tagBitMask = tagBitMask;
	}

	@Override
	protected void doInit() throws Exception {try{tagBitMask = Integer.parseInt(super.getProcessProperty("tagfiltermask"));}catch(Exception ex){}}

	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception {return doFilter((WimnetObject)vehicle);}

	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception{return doFilter((WimnetObject)tally);}
	
	private boolean doFilter(WimnetObject object) throws Exception{
		// Any object with a tag bit inside tagBitMask is removed.
		return ((object.getTransmetrictag() & tagBitMask) == 0) ? true : false;
	}

	@Override
	public String getDescription() {return "Traffic tag filter";}
}
