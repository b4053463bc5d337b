package com.wellalin.traffic.filters;

class TemperatureData{

	public boolean Use; 
	
	private int[] Total;
	
	private int[] Vehicles;
	
	/**
	 * Returns true if any vehicles are present in the lane
	 * @param lane
	 * @return
	 */
	public boolean hasVehicles(int lane){
		// When Use is false the arrays may never have been allocated, so each method returns
		// before touching them.
		if(!Use) return false;
		return Vehicles[lane]>0;
	}
	
	/**
	 * Makes room for # lanes
	 * @param number
	 */
	public void setLanes(int number){
		// Lanes are indexed from 0 up to number minus 1, and calling this again clears all totals.
		Total = new int[number];
		Vehicles = new int[number];
	}
	
	public void addVehicle(int lane, int celcius){
		if(!Use) return;
		Total[lane] += celcius;
		Vehicles[lane]++;
	}
	
	public int getAverageC(int lane){
		if(!Use) return 0;
		// Integer division rounds toward zero, so totals of 45 over 2 vehicles give 22; zero
		// vehicles throws ArithmeticException, so check hasVehicles first.
		return(Total[lane] / Vehicles[lane]);
	}
	
	public void reset(int lane){
		if(!Use) return;
		Total[lane] = 0;
		Vehicles[lane] = 0;
	}
	
}
