/*
 * Holds road network lengths in km, split three ways into a 2×2×2 array indexed [paved or
 * unpaved][centerline or all lanes][managed or not managed]. In each position, index 0 is the
 * first named option. The dedicated setters fill only the paved half, so unpaved figures must go
 * through set(). The getters sum selected cells, e.g. the managed centerline total adds paved and
 * unpaved managed centerline.
 */
package com.wellalin.traffic.common;

/**
 * 
 * <br>	paved/unpaved, centerline/all lanes, managed/not managed
 */
public class RoadNetworkLengthInformation {
	private double[][][] lengths = new double[2][2][2];
	
	public RoadNetworkLengthInformation() {
	}
	
	public double getManagedCenterlineKm() {
		return lengths[0][0][0]+lengths[1][0][0];
	}
	
	public double getManagedLanesKm() {
		return lengths[0][1][0]+lengths[1][1][0];
	}
	
	public void setLengthOfPavedCenterlineKm(double managedKm, double unmanagedKm) {
		lengths[0][0][0] = managedKm;
		lengths[0][0][1] = unmanagedKm;
	}
	
	public void setLengthOfPavedLanesKm(double managedKm, double unmanagedKm) {
		lengths[0][1][0] = managedKm;
		lengths[0][1][1] = unmanagedKm;
	}
	
	public double getTotalCenterlineKm() {
		return lengths[0][0][0] + lengths[1][0][0] +
			   lengths[0][0][1] + lengths[1][0][1];
	}
	
	public double getTotalLanesKm() {
		return lengths[0][1][0] + lengths[1][1][0] +
			   lengths[0][1][1] + lengths[1][1][1];
	}
	
	/**
	 * Adds centerline and lane lengths together, so paved centerline 10 and paved lanes 40 give
	 * 50.
	 */
	public double getTotalPavedKm() {
		return lengths[0][0][0] + lengths[0][0][1] + 
			   lengths[0][1][0] + lengths[0][1][1];
	}
	
	public double getTotalUnpavedKm() {
		return lengths[1][0][0] + lengths[1][0][1] + 
			   lengths[1][1][0] + lengths[1][1][1];
	}
	
	/**
	 * Each true flag selects index 0, e.g. get(true, false, true) reads paved, all-lanes, managed.
	 */
	public double get(boolean paved_unpaved, boolean centerline_alllanes, boolean managed_notmanaged) {
		return lengths[paved_unpaved? 0 : 1][centerline_alllanes? 0 : 1][managed_notmanaged? 0 : 1];
	}
	
	public void set(boolean paved_unpaved, boolean centerline_alllanes, boolean managed_notmanaged, double value) {
		lengths[paved_unpaved? 0 : 1][centerline_alllanes? 0 : 1][managed_notmanaged? 0 : 1] = value;
	}
	
}
