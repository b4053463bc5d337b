/*
 * Holds back incoming vehicles and keeps, up to a fixed capacity, those with the largest single
 * axle mass. When closed, it forwards the kept vehicles to its children.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;

/**
 * Retains the top N vehicles in the stream, with the highest wheel loads.
 */
public class VehicleHighestWheelLoads extends VehicleFilter {		
	/**
	 * Parallel arrays: slot i holds a kept vehicle and its largest axle mass, and
	 * currentMinWheelLoadIndex points at the smallest kept value.
	 */
	private Vehicle vehicles[];
	private double maxLoads[];
	private int vehiclesInStack = 0;
	private double currentMinWheelLoad = 0.0;
	private int currentMinWheelLoadIndex = 0;
	private boolean useTaggedVehicles;
	
	public VehicleHighestWheelLoads() {
		this(10, false);
	}
	
	public VehicleHighestWheelLoads(int maxNumber, boolean useTaggedVehicles) {
		reset(maxNumber, useTaggedVehicles);
	}

	private void reset(int maxNumber, boolean useTaggedVehicles) {
		vehicles = new Vehicle[maxNumber];
		maxLoads = new double[maxNumber];
		this.useTaggedVehicles = useTaggedVehicles;
	}
			
	/**
	 * Always returns false, so under the default mode nothing passes while streaming. Until the
	 * arrays are full, vehicles fill the next slot; after that, a vehicle replaces the current
	 * minimum only if its load is strictly larger. Example with capacity 2: loads 5 and 8 are
	 * kept, 7 replaces 5, and another 7 is dropped.
	 */
	public boolean doFilter(Vehicle vehicle) throws Exception {
		
		// Tagged vehicles are ignored unless useTaggedVehicles is set.
		if (vehicle.hasTransmetrictagflag() && !useTaggedVehicles) return false;
		
		double vehMaxWheelLoad = getMaxAxleLoad(vehicle);
		
		if (vehiclesInStack < vehicles.length) {
			vehicles[vehiclesInStack] = vehicle;
			maxLoads[vehiclesInStack] = vehMaxWheelLoad;
			currentMinWheelLoadIndex = calculateNewMinIndex();
			currentMinWheelLoad = maxLoads[currentMinWheelLoadIndex];
			vehiclesInStack++;
		}
		else if (vehicles.length > 0 && vehMaxWheelLoad > currentMinWheelLoad) {
			vehicles[currentMinWheelLoadIndex] = vehicle;
			maxLoads[currentMinWheelLoadIndex] = vehMaxWheelLoad;
			currentMinWheelLoadIndex = calculateNewMinIndex();
			currentMinWheelLoad = maxLoads[currentMinWheelLoadIndex];
		}
		
		return false;
	}

	/**
	 * Scans the non-null slots for the smallest load and returns 0 when every slot is empty.
	 */
	private int calculateNewMinIndex() {
		int result = 0;
		double min = Double.MAX_VALUE;
		for (int i=0;i<vehicles.length;i++) {
			if (vehicles[i] == null) continue;
			if (maxLoads[i] < min) {
				min = maxLoads[i];
				result = i;
			}
		}
		return result;
	}
	
	/**
	 * Vehicles come out in slot order, not sorted by load.
	 */
	public VehicleList getList() {
		VehicleList vehList = new VehicleList();
		for (Vehicle v : vehicles) {
			if (v != null) vehList.add(v);
		}
		return vehList;
	}
	
	/**
	 * Returns 0.0 for a vehicle with no axles or with no positive axle mass.
	 */
	private double getMaxAxleLoad(Vehicle veh) {
		double result = 0.0;
		for (int i=0;i<veh.numberOfAxles();i++) {
			if (veh.getAxle(i).getMass() > result) result = veh.getAxle(i).getMass();
		}
		return result;
	}
	
	/**
	 * Sends the kept vehicles through forward, which bypasses the mode, then reallocates both
	 * arrays with the same capacity.
	 */
	protected void doClose() throws Exception {
		VehicleList list = this.getList();
		for (int i=0;i<list.size();i++) super.forward(list.getVehicle(i));
		reset(vehicles.length, useTaggedVehicles);
	}
}
