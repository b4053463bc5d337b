/*
 * Kinds of input channel, in the order the setup data numbers them from 1.
 */
package com.caldelin.wim.ird.ubf;

public enum OtherDataChannelType {
    Road_Tube_using_Logic_Level_Inputs,
    Road_Tube_using_A_D_channel_scanning,
    Open_Collector_Input_Pulse_Mode,
    Open_Collector_Input_Presence_Mode,
    Open_Collector_Input_A_D_Mode,
    Omega_Passive_IR_Sensor_Presence;

    /**
     * Maps a 1-based code to a constant, so 1 gives Road_Tube_using_Logic_Level_Inputs; 0 or any
     * code above 6 throws ArrayIndexOutOfBoundsException.
     */
    public static OtherDataChannelType get(int index) {
        return OtherDataChannelType.values()[index - 1];
    }
}
