/*
 * Live waveform data for a vehicle: a thermister reading plus arrays of per-lane records for loop
 * straddles, WIM sensors, loop profiles, and loop stop and start events.
 */
package com.caldelin.wim.viper;

public class ViperBinaryLiveWaveform extends ViperBinaryRecord{
    public int thermister;
    public ViperBinaryLiveWaveformLoopStraddles[] loopStraddles;
    public ViperBinaryWimWaveform[] wimWaveforms;
    public ViperBinaryLiveWaveformLoopProfile[] loopProfiles;
    public ViperBinaryLiveWaveformLoop[] loopStops;
    public ViperBinaryLiveWaveformLoop[] loopStarts;
    
    /**
     * Shared base of those per-lane element types, pairing a lane number with a date-time stamp.
     */
    public static class ViperBinaryLaneBasedWaveform extends ViperBinaryRecord {
        public int lane;
        public ViperBinaryBaseWaveForm baseWaveform;
    }
}
