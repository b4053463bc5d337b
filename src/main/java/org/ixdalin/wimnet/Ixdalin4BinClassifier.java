/*
 * Builds a length-based scheme with an error bin and four vehicle bins on top of
 * VehicleLengthClassifier, registering bins 0 to 4 in order with names and super types.
 */
package org.ixdalin.wimnet;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

public class Ixdalin4BinClassifier extends VehicleLengthClassifier {

	public Ixdalin4BinClassifier() {
		super();
		super.setNameDesc(5, "Ixdalin 94 - 4 Bin", "Ixdalin 94 - 4 bin based on length");
		super.add(0, "Error", 1.0, VehicleClassificationSuperType.error, 1.0);
		super.add(1, "Short", 6.0, VehicleClassificationSuperType.passenger_cars, 2.0);
		super.add(2, "Medium",12.0, VehicleClassificationSuperType.single_unit_trucks,4.0);
		// Both Long and Combination map to the combination-truck super type, so they cannot be
		// told apart by super type alone.
		super.add(3, "Long", 21.0, VehicleClassificationSuperType.combination_trucks,5.8);
		super.add(4, "Combination",50.0, VehicleClassificationSuperType.combination_trucks,10.0);		
	}

	@Override
	public String getID() {
		return "ixdalin4bin";
	}

	@Override
	public long getGCID() {
		return 1462771861581L;
	}

}
