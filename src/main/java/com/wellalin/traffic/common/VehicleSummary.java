package com.wellalin.traffic.common;

/**
 * CAUTION !!! No individual axle data is present in the object.
 * Number of axles, gross mass, steer mass and wheelbase are stored directly.
 * The purpose of this is fast screening 
 * and visualization of database data by client applications. 
 */
public class VehicleSummary extends Vehicle {

	private int m_NumberOfAxles = 0;
	private double steerMass = 0.0;
	
	@Override
	public int numberOfGroups() {
		// Comes from the superclass field; this class has no setter of its own for it.
		return m_NumberOfGroups;
	}
	
	public void setNumberOfAxles(int value) {
		m_NumberOfAxles = value;
	}
	
	@Override
	public int numberOfAxles() {
		return m_NumberOfAxles;
	}

	/**
	 * All three has-methods return false so callers know no axle, spacing or group detail exists.
	 */
	@Override
	public boolean hasAxleInfo() {
		return false;
	}
	
	@Override
	public boolean hasAxleSpacing() {
		return false;
	}
	
	@Override
	public boolean hasGroupInfo() {
		return false;
	}

	
	@Override
	public double grossMass() {
		return grossMass;
	}
	
	public void setSteerMass(double value) {
		steerMass = value;
	}

	
	@Override
	public double getSteerMass() {
		return steerMass;
	}
	
	
	
	@Override
	public double wheelBase() {
		return wheelBase;
	}
}
