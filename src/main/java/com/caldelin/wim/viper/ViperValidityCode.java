/*
 * Lists vehicle status flags, each holding an id, a description and whether it marks a
 * classification or weight problem. getBit returns the ordinal, so declaration order fixes which
 * bit each flag uses, and inserting or reordering constants changes how stored status values
 * decode. Only Straddling reports isStraddling and only Reverse_Direction reports isReverse,
 * through constant bodies that override the defaults. getAll exposes every constant so callers can
 * walk all bits.
 */
package com.caldelin.wim.viper;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum ViperValidityCode implements VehicleStatusRecordEnum {
 Straddling( "straddling", false, false, "Straddling" ) { @Override public boolean isStraddling() { return true;}},
 Reverse_Direction("reverse", false, false, "Reverse Direction") { @Override public boolean isReverse() { return true;}},
 /**
  * Arguments are id, class issue, weight issue and description, so this flag counts as a class
  * issue but not a weight issue.
  */
 Unclassified_Vehicle( "unclassified", true, false, "Unclassified Vehicle" ),
 Speed_Greater_Than_200KPH( "speed200k", false, false, "Speed Greater Than 200KPH" ),
 Speed_Less_Than_5KPH( "speed5k", false, false, "Speed Less Than 5KPH" ),
 Gap_Less_Than_5m( "gapless5m", true, false, "Gap Less Than 5 Metres" ),
 Loop_Failure( "loopfailure", true, false, "Loop Failure" ),
 /**
  * The four weight-violation flags are the only ones with isWeightIssue true.
  */
 Gross_Weight_Class_Violation( "grosswgtclss", false, true, "Gross Weight Class Violation" ),
 Axle_Weight_Class_Violation( "axlewgtclass", false, true, "Axle Weight Class Violation" ),
 Gross_Weight_Lane_Violation( "grosswgtlane", false, true, "Gross Weight Lane Violation" ),
 Speeding_Site( "speedingsite", false, false, "Speeding Site" ),
 Trigger_1_Fired( "trigger1", false, false, "Trigger1 Fired" ),
 Trigger_2_Fired( "trigger2", false, false, "Trigger2 Fired" ),
 Trigger_3_Fired( "trigger3", false, false, "Trigger3 Fired" ),
 Trigger_4_Fired( "trigger4", false, false, "Trigger4 Fired" ),
 Gap_Less_Than_2s( "gapless2s", true, false, "Gap Less Than 2 Seconds" ),
 Sensor_Failure( "sensorfail", false, false, "Sensor Failure" ),
 Sensor_Count_MissMatch( "sensorcount", false, false, "Sensor Count Miss Match" ),
 Accelerating( "accelerating", false, false, "Accelerating" ),
 Braking( "braking", false, false, "Braking" ),
 Over_Height( "overheight", false, false, "Over Height" ),
 Is_Draw_Bar_Trailer( "trailer", true, false, "Is Draw Bar Trailer" ),
 Axle_Weight_Lane_Violation( "axlewgtlane", false, true, "Axle Weight Lane Violation" ),
 Overtaking( "overtaking", false, false, "Overtaking" ),
 Speeding_Class( "speedclass", false, false, "Speeding Class" ),
 Raining( "raining", false, false, "Raining" ),
 Is_Cycle( "cycle", false, false, "Is Cycle" ),
 Sensor_Error( "sensorerror", false, false, "Sensor Error" )
 ;
	
	private String id;
	
	/**
	 * Bit position equals declaration position: Loop_Failure is seventh, so its bit is 6.
	 */
	@Override
	public int getBit() {
		return ordinal();
	}

	
	private String description;
	private boolean isClassIssue;
	private boolean isWeightIssue;
	
	private ViperValidityCode(String id, boolean isClassIssue, boolean isWeightIssue, String description) {
		this.id = id;
		this.description = description;
		this.isClassIssue = isClassIssue;
		this.isWeightIssue = isWeightIssue;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
    /**
     * Default for constants without their own body; Reverse_Direction overrides it to true.
     */
    @Override
    public boolean isReverse() {
        return false;
    }

	@Override
	public boolean isStraddling() {
		return false;
	}

	@Override
	public boolean isWeightIssue() {
		return isWeightIssue;
	}

	@Override
	public boolean isClassIssue() {
		return isClassIssue;
	}

	/**
	 * values() returns a new array on each call, so callers may change it without affecting the
	 * enum.
	 */
	@Override
	public VehicleStatusRecordEnum[] getAll() {
		return ViperValidityCode.values();
	}



}
