package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

/**
 * A five-class scheme where class 0 is error and classes 1 to 4 are light, short, medium and long
 * heavy.
 */
public class Scheme5Classifier extends VehicleClassifier{
	
	public Scheme5Classifier(){
		super.setNameDescription(5,"RSA Scheme 5 - 4 Class","RSA Extended Light/Heavy");
        vehClasses[0]=super.createVC("Error",VehicleClassificationSuperType.error,
		                               2, 0, 100,
                                       0, 100);
        vehClasses[1]=super.createVC("Light Vehicle",VehicleClassificationSuperType.passenger_cars,
		                               2, 2, 2,
                                       2, 100);
		vehClasses[2]=super.createVC("Short Heavy Vehicle",VehicleClassificationSuperType.single_unit_trucks,
		                               2, 2, 2,
                                       2, 100);
		vehClasses[3]=super.createVC("Medium Heavy Vehicle",VehicleClassificationSuperType.single_unit_trucks,
		                               3.5, 3, 4,
                                       2, 100);
		vehClasses[4]=super.createVC("Long Heavy Vehicle",VehicleClassificationSuperType.combination_trucks,
		                               8, 5, 12,
                                       2, 100);
		
		}
//		 Start extract from bralevan code
//		 Vehicle Class 1 = 1 Light vehicle (Focus)
//				  Class 2 = 2 Short heavy vehicle (Mercedes)
//				  Class 3 = 3 Medium heavy vehicle (Truck)
//				  Class 4 = 4 Long  heavy vehicle (Truck-trailer)
//				  Class 0 = 5 error or invalid Length or Speed
		 final public double LIGHT_VEHICLE_SPEED                   = 140; //todo: adapt
		 final public double LIGHT_VEHICLE_SHORT_LENGTH            = 4.9; //todo: adapt
		
		 final public double LIGHT_VEHICLE_LONG_MAX_LENGTH         = 10.8;//todo: adapt
		 final public double SHORT_HEAVY_VEHICLE_MAX_LENGTH        = 10;//todo: adapt
		 final public double MEDIUM_HEAVY_VEHICLE_MAX_LENGTH       = 16.8;//todo: adapt

		@Override
		public int getVehicleClass(Vehicle aVehicle) throws Exception {
			// Any vehicle faster than 140 counts as light, whatever its length. The rules below
			// are checked in order and the first match wins.
			if (aVehicle.getSpeed() > LIGHT_VEHICLE_SPEED)
				return 1;
			// Light vehcile Class 1: a long vehicle travelling fast (e.g. sprinter)
			byte chassisCode = Record13.getChassisCode(aVehicle.getChassis());		
			// Chassis codes 2 and 3 allow light vehicles up to 10.8 m. Codes 0 and 1 allow only
			// 4.9 m.
			if (((chassisCode == 3) || (chassisCode == 2)) && (aVehicle.getLength() <= LIGHT_VEHICLE_LONG_MAX_LENGTH)) 
				return 1;
			// Light vehcile Class 1: a short vehicle travelling slowly
			if (((chassisCode == 1) || (chassisCode == 0)) && (aVehicle.getLength() <= LIGHT_VEHICLE_SHORT_LENGTH))
				return 1;
			// Short heavy vehcile Class 2: a short heavy vehicle
			if (aVehicle.getLength() <= SHORT_HEAVY_VEHICLE_MAX_LENGTH)
				return 2;
			// Medium heavy vehcile Class 3: a medium heavy vehicle
			if (aVehicle.getLength() <= MEDIUM_HEAVY_VEHICLE_MAX_LENGTH)
				return 3;
			// Long heavy vehcile Class 4: a long heavy vehicle
			if (aVehicle.getLength() >  MEDIUM_HEAVY_VEHICLE_MAX_LENGTH) 
				return 4; // N.B. zero class is taken care of by inheriting VehicleClassifier and is considered error?
			// This is reached only when length is NaN, since every other length falls into one of
			// the earlier rules.
			return 0;
		}

		@Override
		public int getNumberOfClasses() {
			return 5;
		}

	@Override
	public int getMinimum() {
		return 0;
	}

	@Override
	public int getMaximum() {
		return 4;
	}

	@Override
	public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty property) {
		// A negative vehClass is not guarded and will throw.
		if (vehClass<vehClasses.length){
			return vehClasses[vehClass].get(property);
		}
		return null;
	}

}
