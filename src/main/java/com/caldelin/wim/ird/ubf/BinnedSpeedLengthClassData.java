/*
 * Decodes one length bin's slice of a speed-by-length table, the per-lane speed-bin counts, with
 * several such records per period. The within-period index set and returned by the index methods
 * is kept in lengthBin. read fills the count table and per-lane totals from the header's active
 * lane count and speed bin count; getCount and toString read that table.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

// NOTE: toTally is not implemented for this record type.
public class BinnedSpeedLengthClassData extends UniversalTallyRecord {
    
    // by_lane, bin_type
    private int[][] speedDataByLane;
    
    // by_lane
    private int[] laneTotals;
    
    public BinnedSpeedLengthClassData() {
        super(EnumRecordType.BINNED_SPEED_BYLENGTH_CLASS_DATA);
    }
    
    /**
     * Starts at 0 and changes only through setIndexWithinPeriod; read leaves it as is.
     */
    public int lengthBin = 0;

    /**
     * Zero-based lane and speed bin; out-of-range indexes throw ArrayIndexOutOfBoundsException.
     */
    public int getCount(int lane_index, int sbin) {
        return speedDataByLane[lane_index][sbin];
    }

    @Override
    public boolean hasMultiplePerPeriod() {
        return true;
    }

    @Override
    public void setIndexWithinPeriod(int index) {
        lengthBin = index;
    }

    @Override
    public int getIndexWithinPeriod() {
        return lengthBin;
    }
    
    @Override
    public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
        // first byte is skipped
        byte[] data = new byte[1 + 2 * (header.header.numberOfActiveLanes * header.bds.speedBins.totalNumber)];
        // One leading byte plus 2 bytes per lane per speed bin: 2 lanes and 10 bins make 41 bytes.
        raf.read(data);
        // Lane 0 bin 0 therefore sits at bytes 1–2 and lane 1 bin 0 at bytes 21–22 in the 10-bin
        // example.
        int pointer = 1;
        speedDataByLane = new int[header.header.numberOfActiveLanes][header.bds.speedBins.totalNumber];
        laneTotals = new int[header.header.numberOfActiveLanes];
        for (int lane = 0; lane < header.header.numberOfActiveLanes; lane++) {
            for (int sbin = 0; sbin < header.bds.speedBins.totalNumber; sbin++) {
                int count = (int)ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
                speedDataByLane[lane][sbin] = count;
                // Each lane total grows with its bins, so after read it equals that lane's row
                // sum.
                laneTotals[lane] += count;
                pointer += 2;
            }
        }
    }

    @Override
    public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar gc, int recordInterval) {
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Same layout as the other binned dumps: space-separated counts, each lane closed by "; ".
        for (int lane = 0; lane < speedDataByLane.length; lane++) {
            for (int sbin = 0; sbin < speedDataByLane[0].length; sbin++) {
                result.append(speedDataByLane[lane][sbin]);
                result.append(' ');
            }
            result.append("; ");
        }
        return result.toString();
    }
}
