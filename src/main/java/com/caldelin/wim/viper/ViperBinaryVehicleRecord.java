/*
 * Per-vehicle record of the type that loadVehicles fills. It adds live storage flags, live
 * waveform arrays, loop mean height, temperature, distance gap and headway to ViperVehicleRecord.
 */
package com.caldelin.wim.viper;

public class ViperBinaryVehicleRecord extends ViperVehicleRecord {
    public boolean storedLive; 
    public boolean storingLive;
    public ViperBinaryLiveWaveform[] liveWaveforms;
    public int loopMeanHeight;
    public int temperature;
    public int distanceGapDM;
    public int HeadwayMS;
}
