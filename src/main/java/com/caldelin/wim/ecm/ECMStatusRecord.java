/*
 * ECM vehicle status flags B00 to B10, each marked as a class issue, a weight issue or neither
 * (B03), with its bit taken from its position in the declaration.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum ECMStatusRecord implements VehicleStatusRecordEnum {

    B00(true, false, "Exceeding the calculation capacity of the micro-processor"),
    B01(false, true, "Weight of an axle is greater than VALPD1"),
    B02(false, true, "Total weight of a vehicle is greater than VALPDT"),
    B03(false, false, "Time between the current vehicle and the preceding vehicle too high"),
    B04(true, false, "Vehicle presence time on loop 2 greater than 9999 ms"),
    B05(true, false, "Distance between vehicle axles too long"),
    B06(true, false, "Vehicle speed is greater than the value contained in VALVIT"),
    B07(true, false, "Number of axles found on P1 is different to P2"),
    B08(true, false, "Length of the vehicle is less than the sum of the distances between axles"),
    B09(false, true, "Weight of at least one axles on P1 greater than the maximum weight limit per axle"),
    B10(false, true, "Weight of at least one axles on P2 greater than the maximum weight limit per axle");

    
    private boolean isClassIssue;

    private boolean isWeightIssue;

    private String desc;

    ECMStatusRecord(boolean isClassIssue, boolean isWeightIssue, String desc) {
        this.desc = desc;
        this.isClassIssue = isClassIssue;
        this.isWeightIssue = isWeightIssue;
    }

    public int getCode() {
        // Always an odd number: B00 gives 1 and B03 gives 7.
        return ((this.ordinal() * 2) + 1);
    }

    @Override
    public String getId() {
        return this.name();
    }

    @Override
    public String getDescription() {
        return this.desc;
    }

    @Override
    public int getBit() {
        // The bit is the declaration position, so reordering the constants changes both flag
        // decoding and the indexes used in countOfStatusErrors.
        return this.ordinal();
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
        return this.isWeightIssue;
    }

    @Override
    public boolean isClassIssue() {
        return this.isClassIssue;
    }

    @Override
    public VehicleStatusRecordEnum[] getAll() {
        return ECMStatusRecord.values();
    }

}
