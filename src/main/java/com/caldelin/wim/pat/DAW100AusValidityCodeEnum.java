package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum DAW100AusValidityCodeEnum implements VehicleStatusRecordEnum {
    Vehicle_was_on_weighing_lane('\u0000', '\u0001', false,false, "Vehicle was on weighing lane"),
    Vehicle_is_car('\u0000', '\u0002', false,false, "Vehicle is car"),
    Unused1('\u0000', '\u0004', false,false, "Unused 1"),
    Unused2('\u0000', '\b', false,false, "Unused 2"),
    Vehicle_is_truck_by_length('\u0000', '\u0010', true,false, "Vehicle is truck by length"),
    Vehicle_is_overweight('\u0000', ' ', false,true, "Vehicle is overweight"),
    Vehicle_is_car_with_trailer('\u0000', '@', true,false, "Vehicle is car with trailer"),
    Reverse_passage('\u0000', '\200', false,false, "Reverse passage"),
    Overweight_on_single_axles('\001', '\000', false,true, "Overweight on single axles"),
    Overweight_on_tandem_axles('\002', '\000', false,true, "Overweight on tandem axles"),
    Overweight_on_total_weight('\004', '\000', false,true, "Overweight on total weight"),
    Offscale_detected('\b', '\000', false,false, "Offscale detected"),
    No_weight_on_channel_1('\020', '\000', false,false, "No weight on channel 1"),
    Overspeed(' ', '\000',  false,false, "Overspeed"),
    Imbalance_in_weight_measurements('@', '\000', false,false, "Imbalance in weight measurements"),
    No_weight_on_channel_2('\200', '\000', false,false, "No weight on channel 2");

    public int code;
    private String desc;
    private boolean isClassIssue;
    private boolean isWIMIssue;

    private DAW100AusValidityCodeEnum(int hi, int low, boolean isClass, boolean isWIM, String name) {
        this.code = ByteUtils.convertMotorolaToIntel((byte) hi, (byte) low);
        this.desc = name;
        isClassIssue = isClass;
        isWIMIssue = isWIM;
    }
    public String getId() {
        return name();
    }

    public String getDescription() {
        return desc;
    }

    public int getBit() {
        return ordinal();
    }

    public boolean isReverse() {
        return this == Reverse_passage;
    }

    public boolean isStraddling() {
        return this == Offscale_detected || this == No_weight_on_channel_1 || this == No_weight_on_channel_2;
    }

    public boolean isWeightIssue() {
        return isWIMIssue;
    }

    public boolean isClassIssue() {
        return isClassIssue;
    }

    public VehicleStatusRecordEnum[] getAll() {
        return values();
    }
}
