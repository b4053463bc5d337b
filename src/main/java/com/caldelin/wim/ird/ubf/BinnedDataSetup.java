/*
 * Holds the bin layout of five binned measures (speed, axle, length, gap and headway) read from
 * one fixed 65-byte block. Each scheme gets a bin count and a 12-byte name. The binned data
 * records size their buffers from matching totalNumber fields reached through header.bds, so these
 * values must be in place before those records are decoded.
 */
package com.caldelin.wim.ird.ubf;

import java.io.RandomAccessFile;

public class BinnedDataSetup extends UniversalBinSetupRecord {

    /**
     * ID is a fixed three-letter tag set at construction; name and totalNumber stay null and zero
     * until read fills them.
     */
    public static class BinningScheme {
        public String ID;
        public String name;
        public int totalNumber;

        private BinningScheme(String id) {
            ID = id;
        }

        @Override
        public String toString() {
            return ID + " " + name + " [" + totalNumber + "]";
        }
    };

    public BinningScheme speedBins = new BinningScheme("SPD");
    public BinningScheme axleBins = new BinningScheme("AXL");
    public BinningScheme lengthBins = new BinningScheme("LEN");
    public BinningScheme gapBins = new BinningScheme("GAP");
    public BinningScheme headwayBins = new BinningScheme("HED");
    
    public BinnedDataSetup(TCCStationHeader stationSetup) {
        super(EnumRecordType.BINNED_DATA_SETUP, stationSetup);
    }

    @Override
    public void read(RandomAccessFile raf) throws Exception {
        // Five entries, each one count byte plus a 12-byte name, 5*13 = 65 bytes, in the fixed
        // order speed, axle, length, gap, headway.
        byte[] data = new byte[5 * (1 + 12)];
        int pointer = 0;
        raf.read(data);

        // The count byte is a signed Java byte, so a stored value above 127 comes out negative
        // here.
        speedBins.totalNumber = data[pointer]; pointer += 1;
        speedBins.name = readBlockAsString(data, pointer, 12, false); pointer += 12;

        axleBins.totalNumber = data[pointer]; pointer += 1;
        axleBins.name = readBlockAsString(data, pointer, 12, false); pointer += 12;

        lengthBins.totalNumber = data[pointer]; pointer += 1;
        lengthBins.name = readBlockAsString(data, pointer, 12, false); pointer += 12;

        gapBins.totalNumber = data[pointer]; pointer += 1;
        gapBins.name = readBlockAsString(data, pointer, 12, false); pointer += 12;

        headwayBins.totalNumber = data[pointer]; pointer += 1;
        headwayBins.name = readBlockAsString(data, pointer, 12, false); pointer += 12;
    }
    
    @Override
    public String toString() {
        // Only schemes with a positive count are listed, e.g. "SPD name [10] AXL name [13]"; with
        // none configured the result is empty.
        StringBuilder result = new StringBuilder();
        if (speedBins.totalNumber > 0)
            result.append(speedBins.toString() + " ");
        if (axleBins.totalNumber > 0)
            result.append(axleBins.toString() + " ");
        if (lengthBins.totalNumber > 0)
            result.append(lengthBins.toString() + " ");
        if (gapBins.totalNumber > 0)
            result.append(gapBins.toString() + " ");
        if (headwayBins.totalNumber > 0)
            result.append(headwayBins.toString() + " ");
        return result.toString().trim();
    }
}
