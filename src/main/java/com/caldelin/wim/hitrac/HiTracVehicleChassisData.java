/*
 * Stores a chassis code plus a min/max value pair for each of the Front, Middle and Rear
 * positions, where true selects slot 0.
 */
package com.caldelin.wim.hitrac;

public class HiTracVehicleChassisData {
	
	public int Code;	
	
	private int[][] profile = new int[Position.values().length][2];
	
	public void set(Position pos, boolean minOrMax, int value) {
		profile[pos.ordinal()][minOrMax ? 0 : 1] = value;
	}
	
	public int get(boolean minOrMax, Position location) {
		return profile[location.ordinal()][minOrMax ? 0 : 1];
	}
	
	public enum Position {
		Front, Middle, Rear
	}

}
