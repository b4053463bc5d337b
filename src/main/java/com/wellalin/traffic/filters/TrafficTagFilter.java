package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;

/**
 * <br/>Works for vehicles and tallies.
 * If an incoming object carries any traffic tag it is removed.
 */
public class TrafficTagFilter extends VehicleFilter {

	private int tagBitMask;
	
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
		// Any object with a non-zero tag is removed; tagBitMask is not used in this test.
		return (object.getTransmetrictag() == 0) ? true : false;
	}

	@Override
	public String getDescription() {return "Traffic tag filter";}
}
