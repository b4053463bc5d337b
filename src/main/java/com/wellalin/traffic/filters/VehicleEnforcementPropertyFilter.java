/*
 * Keeps a vehicle only if it meets a minimum speed, an optional exact pattern of axles per group,
 * a minimum ratio of gross mass to legal mass and, when enabled, a signal phase that is not red.
 * doInit reads these limits from process properties, while the two-argument doInit sets only speed
 * and fraction. Any exception during the checks keeps the vehicle.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.TrafficSignalPhase;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleTextGraphics;

/**
 * This is a general vehicle filter that excludes unnecessary vehicles
 * 
 */
public class VehicleEnforcementPropertyFilter extends VehicleFilter {
	private double m_MinFraction = 0.0;
	private double m_MinSpeed = 0.0;
	private int[] groupPattern = null;
	private boolean checkRedLight = false;

	@Override
	public void doInit() throws Exception {
		String gp = getProcessProperty("grouppattern");
		if (gp != null && gp.trim().length() > 0) {
			VehicleTextGraphics vtg = new VehicleTextGraphics();
			// Each entry of the parsed pattern is the axle count expected for the group at that
			// position.
			groupPattern = vtg.convertGroupPattern(gp, "-");
		}

		// A missing or unparsable property leaves the fraction at 0.0.
		try {
			m_MinFraction = Double.parseDouble(getProcessProperty("minlegalloadfraction"));
		} catch (Exception e) {
			// just ignore
		}

		try {
			// The minimum speed is parsed in the configured units, and any failure leaves it at
			// 0.0.
			UnitFormatter uf = UnitFormatter.create(
					"en", getProcessProperty("units"));
			m_MinSpeed = uf.parseSpeed(getProcessProperty("minspeed"));
		} catch (Exception e) {
			// just ignore
		}
		
		String rl = getProcessProperty("redlightfiltering");
		if (rl!=null)
		{
			// Only "on", in any letter case, enables the check.
			checkRedLight = rl.equalsIgnoreCase("on");		
		}
	}

	/**
	 * Use this when called from some other place without properties configured
	 * 
	 * @param minfrac
	 * @param minspeed
	 */
	public void doInit(double minfrac, double minspeed) {
		m_MinFraction = minfrac;
		m_MinSpeed = minspeed;
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		try {
			// Example: gross 30 over legal 40 gives 0.75, which passes a minimum fraction of 0.7.
			return vehicle.getSpeed() >= m_MinSpeed
					&& passGroupPattern(vehicle)
					&& ((vehicle.grossMass() / vehicle.getLegalMass()) >= m_MinFraction)
					&& passRedLightEnforcement(vehicle);
		} catch (Exception ex) {
			return true; // by default - keep the vehicle
		}
	}

	private boolean passRedLightEnforcement(Vehicle vehicle) {
		if (!checkRedLight){ //user wants to skip this filter
			return true;
		}
		TrafficSignalPhase tsp = TrafficSignalPhase.getPhaseFromVendorStatus(vehicle.getVendorstatus());
		return tsp!=TrafficSignalPhase.PHASE_RED;
	}

	private boolean passGroupPattern(Vehicle veh) {
		if (groupPattern == null) {
			return true;
		}
		// Pattern length must equal the group count, so a three-entry pattern rejects a two-group
		// vehicle.
		if (groupPattern.length != veh.numberOfGroups()) {
			return false;
		}
		for (int i = 0; i < veh.numberOfGroups(); i++) {
			if (veh.getGroup(i).numberOfAxles() != groupPattern[i]) {
				return false;
			}
		}
		return true;
	}
}
