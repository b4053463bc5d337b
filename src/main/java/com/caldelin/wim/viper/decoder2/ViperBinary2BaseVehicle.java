package com.caldelin.wim.viper.decoder2;

import solvedex.traffic.formats.TimedObject;

/**
 * Plain holder for one decoded vehicle's measurements, exposing Time through TimedObject so it can
 * be handled as a time-stamped item.
 */
public class ViperBinary2BaseVehicle implements TimedObject {

    public long Time;
    public int SerialNumber;
    public int AxleOverloads;
    /**
     * Null until filled by the decoder. Its length sets the axle count used when converting, and
     * AxleSpacings is read one index behind it.
     */
    public int[] AxleWeights;
    public int[] AxleSpacings;
    public int GrossWeight; // kg
    public int ChassisLength; // cm
    public int Wheelbase; // cm
    public int Speed; // cm per second
    public int FrontOverhang;
    public int RearOverhang;
    public int TimeGap;

    public int Headway;

    public int LoopOnTime;
    public int Temperature;
    public int ValidityCode;

    public int ClassSubIndex;
    public int ClassIndex;
    public String ClassDescription;

    public int LoopMax;
    public int LoopMean;
    public int LoopMin;

    public int LoopPeaks;
    /**
     * Always five entries, allocated here and never reassigned; callers fill the existing array.
     */
    public final int[] LoopThreshold = new int[5];
    public int LoopTroughs;

    @Override
    public long getTime() {
        return Time;
    }

}
