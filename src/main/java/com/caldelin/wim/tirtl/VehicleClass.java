package com.caldelin.wim.tirtl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

import java.util.ArrayList;
import java.util.List;

/**
 * defines a vehicle class, which is made up of a list of patterns which work
 * together to define a vehicle class.
 * 
 */
public class VehicleClass extends VehicleClassification {

	/** vehicle class name */
	public String name;
	public int number;
	public String type;

	public VehicleClass(String name) {
		super(name);
	}

	private List<VehiclePattern> vehiclePatterns = new ArrayList<VehiclePattern>();

	public VehiclePattern getPattern(int index) {
		return vehiclePatterns.get(index);
	}

	public int numberOfPatterns() {
		return vehiclePatterns.size();
	}

	public void addPattern(VehiclePattern p) {
		vehiclePatterns.add(p);
	}

	@Override
	public VehicleClassificationSuperType getVehicleClassSuperType() {
		// Takes its super type from the first pattern, so a class with no patterns throws here.
		return vehiclePatterns.get(0).getVehicleClassSuperType();
	}

	@Override
	public boolean matches(Vehicle vehicle) throws Exception {
		// A vehicle belongs to the class if any single pattern matches, checked in insertion
		// order.
		for (int i = 0; i < vehiclePatterns.size(); i++) {
			VehiclePattern p = vehiclePatterns.get(i);
			if (p.matches(vehicle)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * gets the average minimum number of axles over the vehicle patterns. Not a great estimate, but at least it gives something.
	 * 
	 * @return average of the patterns' minimum axle counts, or 0 if there are no patterns
	 */
	@Override
	public double getAverageAxlesPerVehicle() {
		// Averages minAxles over the patterns. A pattern with no minimum contributes -1 and lowers
		// the average.
		double value = 0;
		int count = 0;
		for (int i = 0; i < vehiclePatterns.size(); i++) {
			VehiclePattern p = vehiclePatterns.get(i);
			value += p.minAxles;
			count++;
		}
		if (count > 0) {
			return value / count;
		} else {
			return 0;
		}
	}

}
