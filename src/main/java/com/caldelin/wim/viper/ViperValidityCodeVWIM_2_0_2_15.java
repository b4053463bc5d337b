/*
 * Lists a second set of status flags with the same bit rule as ViperValidityCode: each flag's bit
 * is its ordinal, so declaration order defines the mapping. Every constant uses the no-argument
 * constructor, so none is a class or weight issue and each description falls back to the constant
 * name, which also serves as the id. Six straddle constants and ReverseDirection override the
 * matching query to return true.
 */
package com.caldelin.wim.viper;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum ViperValidityCodeVWIM_2_0_2_15 implements VehicleStatusRecordEnum {
		AllAxlesStraddling{ @Override public boolean isStraddling() {return true;}},
		ReverseDirection{ @Override public boolean isReverse() {return true;}},
		GapLessThan5Metres,
		LoopFailure,
		GrossWeightClassViolation,
		AxleWeightClassViolation,
		GrossWeightLaneViolation,
		AxleWeightLaneViolation,
		UnclassifiedVehicle,
		  SpeedingLane,
		   SpeedingClass,
		  Trigger1Fired,
		  Trigger2Fired,
		  Trigger3Fired,
		  Trigger4Fired,
		  SensorFailure,
		  SensorCountMissMatch,
          SensorError,
		  Accelerating,
		  Braking,
		  UsingAverageSpeed,
		  OverHeight,
          DrawBarTrailer,
		  ArrayStraddle { @Override public boolean isStraddling() {return true;}},
          LoopStraddle{ @Override public boolean isStraddling() {return true;}},
          AxlesStraddling{ @Override public boolean isStraddling() {return true;}},
          ArrayLoopStraddle{ @Override public boolean isStraddling() {return true;}},
          LoopDropout,
          LoopProfileStraddling{ @Override public boolean isStraddling() {return true;}}
	;
	private String description;
	private boolean isClassIssue;
	private boolean isWeightIssue;

	
	/**
	 * Used by every constant, leaving both issue flags false and the description null.
	 */
	private ViperValidityCodeVWIM_2_0_2_15() {
        this(false,false,null);
	}
	
	private ViperValidityCodeVWIM_2_0_2_15(boolean isClassIssue, boolean isWeightIssue, String description) {
		this.description = description;
		this.isClassIssue = isClassIssue;
		this.isWeightIssue = isWeightIssue;

	}
    
    @Override
    public String getId() {
        return name();
    }
    
    /**
     * A null description falls back to the constant name, for example "LoopDropout".
     */
    @Override
	public String getDescription() {
		return description != null ? description : name();
	}
    
    /**
     * LoopFailure is fourth in declaration order, so its bit is 3.
     */
    @Override
	public int getBit() {
		return ordinal();
	}
    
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

	@Override
	public VehicleStatusRecordEnum[] getAll() {
		return ViperValidityCodeVWIM_2_0_2_15.values();
	}

}
