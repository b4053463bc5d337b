/*
 * Loop start or stop event, adding a loop number and a sensitivity flag to the lane-based
 * waveform.
 */
package com.caldelin.wim.viper;

public class ViperBinaryLiveWaveformLoop extends ViperBinaryLiveWaveform.ViperBinaryLaneBasedWaveform {
    public int loop;
    public boolean isSensitive;
}
