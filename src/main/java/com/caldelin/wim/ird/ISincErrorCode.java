/*
 * Lists status codes as enum constants, each mapped to a bit by its position. getVendorStatusValue
 * turns that bit into a power of two, and only Axle_Sensors_in_Wrong_Order reports itself as
 * reversed. Reordering the constants changes every bit and vendor value.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum ISincErrorCode implements VehicleStatusRecordEnum {
    No_Errors,
    Axle_on_Sensor_Too_Long,
    Sample_Queue_Overflow,
    Axle_Queue_Overflow,
    Upstream_Loop_Only,
    Vehicle_Too_Fast,
    Unequal_Axle_Count,
    Downstream_Loop_Only,
    Upstream_Loop_Bounce,
    Maximum_Number_of_Axles_Exceeded,
    Zero_Axles_Detected,
    One_Axle_Detected,
    Vehicle_Too_Slow,
    Axle_Sensors_in_Wrong_Order {
        public boolean isReverse() {
            return true;
        }
    },
    Loops_in_Wrong_Order,
    Invalid_Vehicle,
    Parking_Lot_Vehicle,
    Cross_Over_Road_Vehicle,
    Unmatched_Tag_Vehicle;


    public String getId() {
        return name();
    }

    /**
     * Replaces underscores with spaces, so Vehicle_Too_Fast becomes Vehicle Too Fast.
     */
    public String getDescription() {
        return name().replace('_', ' ');
    }

    public int getBit() {
        return ordinal();
    }

    public boolean isReverse() {
        return false;
    }

    public boolean isStraddling() {
        return false;
    }

    public boolean isWeightIssue() {
        return false;
    }

    public boolean isClassIssue() {
        return false;
    }

    public VehicleStatusRecordEnum[] getAll() {
        return values();
    }

    /**
     * Computes 2 to the power bit-1: Axle_on_Sensor_Too_Long gives 1, Sample_Queue_Overflow gives
     * 2, Unmatched_Tag_Vehicle gives 131072, and No_Errors gives 0.5, which the cast truncates to
     * 0.
     */
    public int getVendorStatusValue() {
        return (int)Math.pow(2, getBit()-1);
    }
}
