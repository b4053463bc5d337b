/*
 * Holds settings for a binned record with room for 50 boundaries; its add and tally methods leave
 * both the record and the tally unchanged.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

public class Record50 extends RecordTraffic {
	int H_SmallestInterval = 60;
	int H_LargestInterval = 60;
	int H_Number_Of_Bins = 8;
	int H_Boundary[] = new int[50];

	/**
	 * Fills the first eight boundaries to match H_Number_Of_Bins.
	 */
	public Record50() {
		// default bin boundaries, 20 apart
		H_Boundary[0] = 20; 
		H_Boundary[1] = 40; 
		H_Boundary[2] = 60; 
		H_Boundary[3] = 80; 
		H_Boundary[4] = 100; 
		H_Boundary[5] = 120; 
		H_Boundary[6] = 140; 
		H_Boundary[7] = 160; 
	}

	public void add(Record50 value) throws Exception {}
	
	public void addToTally(WimnetTally result) throws Exception {
	}
	
	@Override
	public void fromTally(WimnetTally tally) {
	}

	@Override
	public void add(Vehicle veh) {
	}

	
	
}
