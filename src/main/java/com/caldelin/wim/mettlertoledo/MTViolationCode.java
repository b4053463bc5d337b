package com.caldelin.wim.mettlertoledo;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

// Activity Code Mnemonic
public enum MTViolationCode implements VehicleStatusRecordEnum {
    /**
     * Each constant's ordinal is its bit position, so adding, removing or reordering constants,
     * including the reserved ones, shifts every later bit.
     */
    Axle_Overweight(false , false), // Single axle overweight
    Axle_Imbalance(true , false), // Lateral Axle Imbalance
    Combination_Overweight,
    Bridge_Overweight,
    Tandem_Axle_Overweight,
    Tridem_Axle_Overweight,
    Dual_Tandem_Axle_Overweight,
    Off_Scale(true , false),
    Tandem_Axle_Imbalance,
    /**
     * The two flags are isW and isC, reported by isWeightIssue and isClassIssue; constants without
     * arguments leave both false.
     */
    Over_Acceleration_Deceleration(false , true),

    reserved01,

    reserved02,
    reserved03,
    reserved04,
    reserved05,
    reserved06,


    Gross_Overweight, // Gross vehicle weight

    Under_Speed, // Vehicle Under posted speed limit
    Over_Speed, // Vehicle Over posted speed limit

    Over_Height,
    Over_Length,
    Over_Rear_Bridge_Length,
    Over_Width,

    reserved07,

    Random_Selection, // Random Selection

    reserved08,
    reserved09,
    reserved10,

    Spacing_Error(false , true),
    Weight_Error(true , false),
    Speed_Error(false , true),
    Simulation_Enabled; // 0 is Off, no bits set is real data, 1 is On.


    public String getId() {
        return name();
    }

    public String getDescription() {
        return name().replace( '_', ' ' );
    }

    // Status bit set, '1' when above condition(s) occurs
    public int getBit() {
        return ordinal(); // the ordinal is the position in a bit array
    }

    private MTViolationCode() {
    }

    private boolean isW, isC;


    private MTViolationCode(boolean w, boolean c) {
        isW = w;
        isC = c;
    }

    /**
     * Needs at least 32 characters; a shorter string throws. Each '1' character among the first 32
     * sets the bit whose position is counted from the right end of those characters.
     */
    public static int toCode(String value) {
        int result = 0;
        for (int bitIndex = 0; bitIndex < 32; bitIndex ++) {
            if ( value.charAt( 31 - bitIndex  ) == '1') { // because Java writes the MSB on the left and bit is written right to left
                result |= 1 << bitIndex;
            }
        }

        return result;
    } 


    
    public boolean isReverse() {
        return false;
    }
    
    public boolean isStraddling() {
        // Only Off_Scale counts as straddling.
        return this == Off_Scale;
    }

    public boolean isWeightIssue() {
        return isW;
    }

    public boolean isClassIssue() {
        return isC;
    }

    public VehicleStatusRecordEnum[] getAll() {
        return values();
    }


}
