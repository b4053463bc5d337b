/*
 * Defines the lane validity flags that a decoded vehicle can carry, exposed through
 * VehicleStatusRecordEnum. Each flag's bit is its ordinal, so inserting or reordering constants
 * changes which bit means what.
 */
package com.caldelin.wim.viper.decoder2;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum ViperBinary2ValidityCode  implements VehicleStatusRecordEnum {
	
	/**
	 * The only constant that overrides isStraddling, and the only one with an explicit
	 * description.
	 */
	LaneStraddle						("straddling",false,false,"Straddling") {
			@Override public boolean isStraddling() { return true; }
	},
	LaneAxleCountMissMatch 				("laneaxcntmiss",true,false,null),
	LaneAxleSpacingMissMatch 			("laneaxsptmiss",true,false,null),
	LaneSpeedMissMatch 					("lanespeedmiss",false,false,null),
	LaneClassificationMissMatch 		("laneclassmiss",true,false,null),
	LaneChassisLengthMissMatch 			("lanechaslenmiss",false,false,null),
	LaneOverhangsMissMatch 				("laneoverhmiss",false,false,null),
	LaneTemperatureMissMatch 			("lanetemprmiss",false,false,null),
	LaneArrayVehicleCountMissMatch		("lanearrvehmiss",false,false,null),

	;

	private final String id;
	private final boolean isClassIssue, isWeightIssue;
	private final String description;
	
	private ViperBinary2ValidityCode(String id,boolean isClassIssue, boolean isWeightIssue, String description) {
		this.id = id;
		// A null description falls back to the constant name, so LaneSpeedMissMatch describes
		// itself as "LaneSpeedMissMatch".
		this.description= description==null ? name() : description;;
		this.isClassIssue=isClassIssue;	
		this.isWeightIssue=isWeightIssue;	
	}
	
	@Override public String getId() {
		return id;
	}
	@Override public String getDescription() {
		return description;
	}
	/**
	 * The bit is the ordinal, running from 0 for LaneStraddle to 8 for
	 * LaneArrayVehicleCountMissMatch.
	 */
	@Override public int getBit() {
		return ordinal();
	}
	@Override public boolean isReverse() {
		return false;
	}
	@Override public boolean isStraddling() {
		return false;
	}
	@Override public boolean isWeightIssue() {
		return isWeightIssue;
	}
	@Override public boolean isClassIssue() {
		return isClassIssue;
	}
	
	/**
	 * Each call returns a new array from values().
	 */
	@Override public VehicleStatusRecordEnum[] getAll() {
		return values();
	}

}
