/*
 * WIM sensor waveform for one lane and piezo, carrying impact-factor settings, areas, speed,
 * straddling values and live sample points.
 */
package com.caldelin.wim.viper;

public class ViperBinaryWimWaveform extends ViperBinaryLiveWaveform.ViperBinaryLaneBasedWaveform {
    public int piezo;
    public int piezoRattleRatioPercent;
    public int MStoPrevious;
    /**
     * Held as an int rather than a boolean.
     */
    public int isFirstAxle;
    public int impactFactorLowWeight;
    public int impactfactorHighWeight;
    public int impactFactorThreshold;
    public int TNLFactor;
    public int preArea;
    public int postArea;
    public int value316thMSOffset;
    /**
     * Both arrays are fixed at five entries and share indexes; their references are final, but
     * their contents can be changed.
     */
    public final int[] value = new int[5];
    public final int[] valueBoardTicks = new int[5];
    public int peaks;
    public int areaFromStraddling;
    public int heightFromStraddling;
    public int speedCMS;
    public int straddling;
    public int process;
    public int ratioAverage;
    public int[] livePoints;
}
