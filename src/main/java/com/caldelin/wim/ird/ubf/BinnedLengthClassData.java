/*
 * Decodes per-lane length-bin counts into a lane-by-bin table and offers lane totals, single
 * counts and a text dump; toTally adds nothing to the hourly tally. read sizes the table from the
 * header's active lane count and length bin count. Every accessor and toString needs read to have
 * run and at least one lane to exist.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class BinnedLengthClassData extends UniversalTallyRecord {
    
    // by_lane, bin_type
    private int[][] lengthDataByLane;
    
    public BinnedLengthClassData() {
        super(EnumRecordType.BINNED_LENGTH_CLASS_DATA);
    }

    // 0-n
    public int getLaneTotal(int lane_index) {
        int result = 0;
        
        for (int l = 0; l < numberOfLengths(); l++) {
            result += lengthDataByLane[lane_index][l];
        }
        return result;
    }

    /**
     * Raw count for one zero-based lane and bin; indexes past the table throw
     * ArrayIndexOutOfBoundsException.
     */
    public int getLaneCount(int lane_index, int lengthBin) {
        return lengthDataByLane[lane_index][lengthBin];
    }

    public int numberOfLengths() {
        return lengthDataByLane[0].length;
    }
    
    // all times in one package
    @Override
    public boolean hasMultiplePerPeriod() {
        return false;
    }

    @Override
    public void setIndexWithinPeriod(int index) {

    }

    @Override
    public int getIndexWithinPeriod() {
        return 0;
    }

    @Override
    public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
        // Two bytes per lane per length bin: 2 lanes and 5 bins make 20 bytes, lane 1 starting at
        // byte 10.
        byte[] data = new byte[2 * (header.header.numberOfActiveLanes * header.bds.lengthBins.totalNumber)];
        raf.read(data);
        lengthDataByLane = new int[header.header.numberOfActiveLanes][header.bds.lengthBins.totalNumber];
        int pointer = 0;
        for (int lane = 0; lane < header.header.numberOfActiveLanes; lane++) {
            for (int bin = 0; bin < header.bds.lengthBins.totalNumber; bin++) {
                int count = (int)ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
                lengthDataByLane[lane][bin] = count;
                pointer += 2;
            }
        }
    }

    @Override
    public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar gc, int recordInterval) {
    }
    
    @Override
    public String toString() {
        // Counts are space-separated and lanes end with "; ", e.g. two lanes of three bins give "1
        // 2 3 ; 4 5 6 ; ". All rows share lane 0's width because read allocates a rectangular
        // table.
        StringBuilder result = new StringBuilder();
        for (int lane = 0; lane < lengthDataByLane.length; lane++) {
            for (int sbin = 0; sbin < lengthDataByLane[0].length; sbin++) {
                result.append(lengthDataByLane[lane][sbin]);
                result.append(' ');
            }
            result.append("; ");
        }
        return result.toString();
    }
}
