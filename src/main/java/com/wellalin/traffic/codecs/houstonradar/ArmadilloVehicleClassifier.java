/*
 * Defines a four-class scheme for Armadillo sizes: error, small, medium and large. The slot index
 * in vehClasses equals the ArmadilloClasses ordinal, so the ordinal a record stores can be used
 * directly to look up class properties. ArmadilloClasses.fromString maps the device's class text
 * to an enum value, matching either the enum name or any of its labels.
 */
package com.wellalin.traffic.codecs.houstonradar;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class ArmadilloVehicleClassifier extends VehicleClassifier {

	public ArmadilloVehicleClassifier() {
		super();

		super.setNameDescription(4, "Armadillo Classifier", "Armadillo 3 Size Vehicle Classification Scheme");

		// The slot index must stay equal to the enum ordinal, because ArmadilloRecord uses
		// ordinal() as the class number.
		vehClasses[0] = createVC(ArmadilloClasses.ERROR.getLabel(), VehicleClassificationSuperType.error, 2, 2, 2, 0, 0);
		vehClasses[0].setCode(ArmadilloClasses.ERROR.name());

		vehClasses[1] = createVC(ArmadilloClasses.VEH_SM.getLabel(), VehicleClassificationSuperType.motorcycles, 2, 2, 2, 0, 4);
		vehClasses[1].setCode(ArmadilloClasses.VEH_SM.name());

		vehClasses[2] = createVC(ArmadilloClasses.VEH_MED.getLabel(), VehicleClassificationSuperType.passenger_cars, 2, 2, 3, 4, 7);
		vehClasses[2].setCode(ArmadilloClasses.VEH_MED.name());

		vehClasses[3] = createVC(ArmadilloClasses.VEH_LG.getLabel(), VehicleClassificationSuperType.single_unit_trucks, 3, 2, 6, 7, 15);
		vehClasses[3].setCode(ArmadilloClasses.VEH_LG.name());

	}



	@Override
	public int getNumberOfClasses() {
		return 4;
	}

	/**
	 * The valid range 1 to 3 leaves out class 0, which is ERROR.
	 */
	@Override
	public int getMinimum() {
		return 1;
	}

	@Override
	public int getMaximum() {
		return 3;
	}

	@Override
	public int getVehicleClass(Vehicle aVehicle) throws Exception {
		return 0;
	}

	@Override
	public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop) {
		// Class numbers of 4 or more return null instead of throwing.
		if (vehClass < vehClasses.length)
			return vehClasses[vehClass].get(prop);
		return null;
	}

	@Override
	public boolean bussesSeparateToSingleUnits() {
		return false;
	}

	/*
	    SM	short	under 4m
        MED	medium	4 to 7m
        LG	long	7 - 15m
	* */
	public enum ArmadilloClasses {
		ERROR("Error"),
		VEH_SM("Small", "Short"),
		VEH_MED("Medium"),
		VEH_LG("Large", "Long");

		private String[] labels;

		ArmadilloClasses(String... names) {
			labels = names;
		}

		/**
		 * The first label is the display name handed to createVC.
		 */
		public String getLabel(){
			return labels[0];
		}

		/**
		 * Matching ignores case, so "veh_sm", "Small" and "short" all give VEH_SM. A null or
		 * unknown value matches nothing and gives ERROR.
		 */
		public static ArmadilloClasses fromString(String value){
			try {
				for (ArmadilloClasses c : values()) {
					if(c.name().equalsIgnoreCase(value))
						return c;

					for (String l: c.labels)
						if(l.equalsIgnoreCase(value))
							return c;
				}
			}catch (Throwable ignore){ }
			return ERROR;
		}

	}

}
