/*
 * Adds PVR-specific raw header fields to the daily header; bitmask here is this class's own field,
 * separate from unknown.bitmask.
 */
package com.caldelin.wim.peek;

import java.io.File;

public class TDPDailyPVRDataFileHeader extends TDPDailyDataFileHeader {

    public TDPDailyPVRDataFileHeader(File f) {
        super(f);
    }

    final byte[] unknownpvr = new byte[2], classTreeName = new byte[8];

    int unknownbyte, bitmask, vehicleKey;

    byte[][] RecordedClasses;

    int MaximumLengthsLength;
    byte[] MaximumLengths;

    int InitialCalibrationFactorsLength;
    byte[] InitialCalibrationFactors;

    int AutomaticCalibrationFactorsLength;
    byte[] AutomaticCalibrationFactors;

    /**
     * Each flag tests one bit of bitmask: 0x01 for maximum lengths, 0x08 for initial and 0x20 for
     * automatic calibration factors.
     */
    public boolean hasMaximumLengths() {
        return (bitmask & 0x01) == 0x01;
    }

    public boolean hasInitialCalibrationFactors() {
        return (bitmask & 0x08) == 0x08;
    }

    public boolean hasAutomaticCalibrationFactors() {
        return (bitmask & 0x20) == 0x20;
    }

}
