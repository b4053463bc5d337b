/*
 * Defines the TrafficVision length-based classification scheme. An enum lists each vehicle class
 * with its axle count, super type and cutoff length in meters, and the constructor registers every
 * constant, in declaration order, with the VehicleLengthClassifier superclass. Class IDs come from
 * the enum ordinals, so the log decoder's class codes map to the same IDs registered here.
 */
package com.caldelin.wim.trafficvision;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

public class TVClassificationSystem extends VehicleLengthClassifier {

	public TVClassificationSystem(){
		super.setNameDesc(5, "TrafficVision North America", "TrafficVision North American Classification Scheme");
		// Each constant is added with its ordinal as ID, so UN is 0, MC 1, CR 2, TK 3 and TR 4.
		for (TVVehicleClass tvc : TVVehicleClass.values() ){
			super.add(tvc.getClassID(), tvc.name, tvc.cutoffLengthMeters, tvc.getSuperType(), tvc.numberOfAxles());
		}
	}
	
	
	public static enum TVVehicleClass {
		UN   (0,  "Unknown",      VehicleClassificationSuperType.error,                               0),
		MC   (2,  "Motorcycle",   VehicleClassificationSuperType.motorcycles,                         USCustomaryUnitFormatter.convertFeetToMeters(6,0)),
		CR   (2,  "Car",          VehicleClassificationSuperType.passenger_cars,                      USCustomaryUnitFormatter.convertFeetToMeters(19.9,0)),
		TK   (3,  "Truck",        VehicleClassificationSuperType.single_unit_trucks,                  USCustomaryUnitFormatter.convertFeetToMeters(41.9,0)),
		TR   (5,  "Trailer",      VehicleClassificationSuperType.combination_trucks,                  USCustomaryUnitFormatter.convertFeetToMeters(115, 0)),
		;

		private VehicleClassificationSuperType st;
		private int noa;
		public final String name;
		public final double cutoffLengthMeters;
		
		TVVehicleClass(int naxles, String name, VehicleClassificationSuperType vcst, double cutLengthM){
			this.noa = naxles;
			this.st = vcst;
			this.name = name;
			this.cutoffLengthMeters = cutLengthM;
		}
		/**
		 * Reordering the constants or inserting one changes the ID of every later class.
		 */
		public int getClassID(){
			return this.ordinal();
		}
		public int numberOfAxles(){
			return noa;
		}
		public VehicleClassificationSuperType getSuperType(){
			return st;
		}
	}
	
	
	@Override
	public boolean bussesSeparateToSingleUnits() {
		return false;
	}


	@Override
	public String getID() {
		return "tvnaclassifier";
	}

	
	
}
