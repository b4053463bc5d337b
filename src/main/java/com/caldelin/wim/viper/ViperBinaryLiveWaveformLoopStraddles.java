/*
 * Straddle waveform for one lane and loop, with separate A and B profile arrays.
 */
package com.caldelin.wim.viper;

public class ViperBinaryLiveWaveformLoopStraddles extends ViperBinaryLiveWaveform.ViperBinaryLaneBasedWaveform {

    public int loop;
    public int[] straddleBProfile;
    public int[] straddleAProfile;
}
