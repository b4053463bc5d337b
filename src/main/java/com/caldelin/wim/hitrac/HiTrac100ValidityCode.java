/*
 * Lists the HiTrac 100 vehicle validity conditions as status codes, each with an id, a description
 * and whether it concerns classification. A constant's bit is its ordinal, and hasFlag tests that
 * bit of a validity value, so reordering the constants changes what every code means.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum HiTrac100ValidityCode implements VehicleStatusRecordEnum {

    /**
     * Only Straddling and Reverse override their matching check; every other constant answers
     * false to both.
     */
    Straddling("straddling", "Vehicle Straddling", false) {
        @Override
        public boolean isStraddling() {
            return true;
        }
    },

    Reverse("reverse", "Vehicle In Reverse", false) {
        @Override
        public boolean isReverse() {
            return true;
        }
    },

    Vehicle_Unclassified("unclassified", "Vehicle Unclassified", true),

    Vehicle_Speed_Greater_Than_200KPH("200kph", "Vehicle Speed Greater Than 200 KPH", true),

    Vehicle_Speed_Less_Than_5KPH("5kph", "Vehicle Speed Less Than 5 KPH", true),

    Vehicle_Gap_Less_Than_5_Metres("5m", "Vehicle Gap Less Than 5 Metres", true),

    Loop_or_Sensor_Error("loop", "Loop or Sensor Error", false),
    ;

    private String id;
    private boolean classIssue;
    private String description;

    private HiTrac100ValidityCode(String id, String desc, boolean classIssue) {
        this.id = id;
        this.description = desc;
        this.classIssue = classIssue;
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
    public boolean isClassIssue() {
        return classIssue;
    }

    @Override
    public boolean isWeightIssue() {
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getBit() {
        return this.ordinal();
    }

    /**
     * For 5, binary 101, Straddling (bit 0) and Vehicle_Unclassified (bit 2) are set and Reverse
     * (bit 1) is not.
     */
    public final boolean hasFlag(int validityCode) {
        return (((validityCode >> this.ordinal()) & 1) == 1);
    }

    @Override
    public VehicleStatusRecordEnum[] getAll() {
        return HiTrac100ValidityCode.values();
    }
}
