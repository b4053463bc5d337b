/*
 * Sets up a length classifier with a single class, Volume, so every vehicle counts the same; it
 * reports the id noclassifier, does not split busses from single units, and gives -1 as its
 * maximum.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.VehicleClassificationSuperType;

public class NoVehicleClassification extends VehicleLengthClassifier {

	public NoVehicleClassification() {
		super();
		super.setNameDesc(1, "Volumes only", "Vehicles are all considered the same class");
		super.add(0, "Volume", 1000, VehicleClassificationSuperType.passenger_cars, 2.2);
	}

	@Override
	public String getID() { return "noclassifier"; }

	@Override
	public boolean bussesSeparateToSingleUnits() { return false; }


	@Override
	public int getMaximum() { return -1; }
}
