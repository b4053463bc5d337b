/*
 * Loop profile waveform for one lane: a loop number, a profile sample array and a compensation
 * value.
 */
package com.caldelin.wim.viper;

public class ViperBinaryLiveWaveformLoopProfile extends ViperBinaryLiveWaveform.ViperBinaryLaneBasedWaveform {
    public int loop;
    public int[] profile;
    public int compensation;
}
