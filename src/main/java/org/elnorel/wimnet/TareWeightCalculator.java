package org.elnorel.wimnet;

import com.wellalin.traffic.common.FreightCalculator;
import com.wellalin.traffic.common.Vehicle;

/**
 * Computes the tare weight of a vehicle, corrected by a factor
 * depending on the vehicle class
 */
public class TareWeightCalculator extends FreightCalculator
{
	public double calculateTare(Vehicle vehicle)
	{
		return super.calculateTare(vehicle) * getTareCorrection(vehicle.getVehicleClass());
	}

	/**
	 * Multiplier applied to the base tare by vehicle class. Classes 1 and 2 use 0.75, class 3 uses
	 * 0.85, class 4 uses 0.95, and every other class uses 1.0. For example, a class 3 base tare of
	 * 10000 gives 8500.
	 */
	protected final double getTareCorrection(int ixdalinVehicleClass)
	{
		switch (ixdalinVehicleClass)
		{
			case 1: return 0.75;
			case 2: return 0.75;
			case 3: return 0.85;
			case 4: return 0.95;
		}
		return 1.0;
	}

	public String getId()
	{
		return "freightaus";
	}

	public String getDescription()
	{
		return "Australian freight calculator";
	}
}
