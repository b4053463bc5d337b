/*
 * Accumulates statistics for one vehicle class, using public arrays that callers fill in;
 * instances sort by class number.
 */
package com.wellalin.traffic.ps;

public class PsVehicle_VehicleQuickStats 
	implements Comparable<PsVehicle_VehicleQuickStats> {
	public final int vehClass;
	public int count;
		
	public PsVehicle_VehicleQuickStats(int vc) {
		this.vehClass = vc;
	}
	
	public final double[] length = new double[3];
	public final double[] wbase = new double[3];
	public final double[] speed= new double[3];
	public final double[] gvm = new double[3];
	public final double[] naxles = new double[3];
	public final int[] speeding = new int[2];
	public final int[] gvmover = new int[2];

	@Override
	public int compareTo(PsVehicle_VehicleQuickStats o) {
		// Sorting puts the lowest class first, so class 3 comes before class 5 because 3 - 5 is
		// negative.
		return this.vehClass - o.vehClass;
	}	
}
