/*
 * Lists the SiWIM vehicle warnings with short ids, descriptions and whether each one affects
 * classification or weight. getBit returns the ordinal, so declaration order fixes each warning's
 * bit position. Inserting or reordering constants changes how stored status values are read. Only
 * VEHICLE_IN_ADJACENT_LANE reports straddling, and none is reversed.
 */
package com.caldelin.wim.siwim;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum SiWIMVehicleWarningEnum implements VehicleStatusRecordEnum {

	MULTIPLE_TRUCK_PRESENCE("mtp", "Multiple truck presence", true, false),
	MULTIPLE_CAR_PRESENCE("mcp", "Multiple car presence", true, false),
	QE_OVER_LIMIT("qeol", "Quality estimate over limit", false, false),
	CF_NOT_DEFINED("cfnd", "CF for this subclass not defined", false, false),
	COMPENSATIONS_DISABLED("cd","All axle load compensations disabled",false, false),
	GROUP_LOADS_ADJUSTED("gla","Axle group loads adjusted",false, false),
	/**
	 * Shares the id "asa" with AXLE_SPACINGS_ADJUSTED, so the id alone does not tell the two
	 * apart.
	 */
	AXLE_LOADS_ADJUSTED("asa","Axle loads adjusted",false, false),
	NEGATIVE_LOADS_ADJUSTED("nla","Axle loads or Wgv negative, set to 0",false, true),
	AXLE_SPACINGS_ADJUSTED("asa","Axle spacings adjusted",false, false),
	RECLASSIFIED("rc", "Vehicle reclassified", false, false),
	OVERLOADED("ol", "GVW overloaded", false, false),
	MISSING_MP_SIGNALS_COMPENSATED("mmpsc", "Missing MP signals compensated", false, false),
	VEHICLE_IN_ADJACENT_LANE("vial","Vehicle in adjacent lane",false, false),
	OVERFLOW("of", "Overflow/Underflow during acquisition", false, false),
	WEIGHING_FAILED("wf", "Weighing failed (numerical problems)", false, true);

	
	
	/**
	 * Arguments run id, description, class flag, weight flag, while the fields are declared weight
	 * before class, so match them by name, not by position.
	 */
	private SiWIMVehicleWarningEnum(String id, String description, boolean cls, boolean wgt) {
		this.id = id;
		desc = description;
		affectsClass = cls;
		affectsWeight = wgt;
	}
	
	
	private String id;
	private String desc;
	private boolean affectsWeight;
	private boolean affectsClass;
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public int getBit() {
		return ordinal();
	}

	@Override public boolean isReverse() {
		return false;
	}

	@Override
	public boolean isStraddling() {
		return this == VEHICLE_IN_ADJACENT_LANE;
	}


	@Override
	public boolean isWeightIssue() {
		return affectsWeight;
	}


	@Override
	public boolean isClassIssue() {
		return affectsClass;
	}
	
	
	@Override
	public VehicleStatusRecordEnum[] getAll() {
		return SiWIMVehicleWarningEnum.values();
	}


}
