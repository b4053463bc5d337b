package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

/**
 * A filter that produces standard tallies from per-vehicle data
 * using a tally emulator.
 */
public final class TallyingFilter extends VehicleFilter {
	
	@Override
	public String getDescription() {return "produces standard tallies from vbv information";}

	private boolean useVBVData;
	private TallyEmulator tallyEmulator;
	private int fillMissingHours;

	/**
	 * @param useVBVData if true then vehicles are passed to the tally emulator
	 * @param useMass
	 * @param useSpeed
	 * @param useTemperature
	 * @param fillMissingHours
	 * @param tallyEmulator if null a default tally maker is used
	 * @throws Exception
	 */
	public TallyingFilter(boolean useVBVData, boolean useMass, boolean useSpeed, boolean useTemperature, int fillMissingHours, TallyEmulator tallyEmulator) throws Exception{
		this.useVBVData = useVBVData;
		this.fillMissingHours = fillMissingHours;
		this.tallyEmulator = tallyEmulator;
		// A null emulator is replaced here, so doInit, doFilter and doClose can call tallyEmulator
		// without a null check.
		if(this.tallyEmulator==null) this.tallyEmulator = new DefaultTallyMaker(useMass, useSpeed, useTemperature);
	}
	
	/**
	 * sets up the tally emulator
	 */
	public void doInit() throws Exception{
		tallyEmulator.init(this, fillMissingHours, false);
	}
	
	public boolean doFilter(Vehicle vehicle) throws Exception{
		// When VBV data is off the vehicle is still passed on downstream; only the emulator is
		// skipped.
		if(!useVBVData) return true;
		this.tallyEmulator.receive(vehicle);
		return true;
	}
	
	/**
	 * Incoming tallies are forwarded directly and then dropped from the normal path by returning
	 * false, so each is sent once.
	 */
	public boolean doFilter(WimnetTally tally) throws Exception{
		this.forward(tally);
		return false;
	}

	@Override
	public void doClose() throws Exception {
		tallyEmulator.close();
	}
}
