/*
 * Lists the two status flags a Mikros XTX vehicle can carry and reports, for each, whether it is a
 * weight or a classification issue; neither counts as a reverse or straddling case.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum MikrosXTXValidityCode implements VehicleStatusRecordEnum {
	
	WeightSensorFailure("weighsensorfailure", "Weigh Sensor Failure"),
	SpeedLengthfailure("speedlengthfailure", "Speed and/or Length failed");
	
	MikrosXTXValidityCode(String name,String desc) {
		id = name;
		this.desc = desc;
	}
	
	private String id;
	private String desc;
	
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
		// The bit is the declaration order, so reordering the constants changes their bit
		// positions.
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
		return this == WeightSensorFailure;
	}

	@Override
	public boolean isClassIssue() {
		return this == SpeedLengthfailure;
	}

	@Override
	public VehicleStatusRecordEnum[] getAll() {
		return values();
	}

}
