/*
 * Date and time split into fields, plus a board tick count, used as the stamp for lane-based
 * waveforms.
 */
package com.caldelin.wim.viper;

public class ViperBinaryBaseWaveForm extends ViperBinaryRecord {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int min;
    public int sec;
    public int boardTicks;
}
