/*
 * Decodes per-lane gap-bin counts and adds each lane's total to the hourly vehicle count of a
 * tally. read builds a lane-by-bin table of 2-byte little-endian counts sized from the header's
 * active lane count and gap bin count. toTally sums rows through getLaneTotal and posts them to
 * the tally's channels; the single gap bins are kept in the table but not posted.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class BinnedGapClassData extends UniversalTallyRecord {
    
    // by_lane, type_bin
    private int[][] gapDataByLane;
    
    public BinnedGapClassData() {
        super(EnumRecordType.BINNED_GAP_CLASS_DATA);
    }

    /**
     * Taken from lane 0's row, so this and getLaneTotal throw when read found zero active lanes.
     */
    public int numberOfGaps() {
        return gapDataByLane[0].length;
    }

    // all classes in one
    @Override
    public boolean hasMultiplePerPeriod() {
        return false;
    }

    @Override
    public void setIndexWithinPeriod(int index) { }

    @Override
    public int getIndexWithinPeriod() {
        return 0;
    }
    
    /**
     * Adds one lane's bins, e.g. 2, 0, 5 give 7; lane_index must be below the number of active
     * lanes read.
     */
    public int getLaneTotal(int lane_index) {
        int result = 0;
        for (int s = 0; s < numberOfGaps(); s++) {
            result += gapDataByLane[lane_index][s];
        }
        return result;
    }

    @Override
    public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar gc, int recordInterval) {
        // Walks channels of the hourly tally and indexes lanes by the same number. A channel
        // without an active lane adds no count.
        for (int ch = 0; ch < hourlyTally.numberOfChannels(); ch++) {
            // Channel numbers start at 1, so loop index ch reads lane row ch and posts to channel
            // ch+1.
            HourlyTallyRecord.HourlyChannelTally hct = hourlyTally.getHourlyChannelTally(ch + 1);
            for (int bin = 0; bin < header.bds.gapBins.totalNumber; bin++) {
            }
            if (ch < gapDataByLane.length) {
                hct.getHourlySummary().addVehCount(getLaneTotal(ch));
            }
        }
    }

    @Override
    public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
        // Two bytes per lane per gap bin: 2 lanes and 8 bins make 32 bytes, with lane 1's bins
        // starting at byte 16.
        byte[] data = new byte[2 * (header.header.numberOfActiveLanes * header.bds.gapBins.totalNumber)];
        raf.read(data);
        gapDataByLane = new int[header.header.numberOfActiveLanes][header.bds.gapBins.totalNumber];
        int pointer = 0;
        for (int lane = 0; lane < header.header.numberOfActiveLanes; lane++) {
            for (int bin = 0; bin < header.bds.gapBins.totalNumber; bin++) {
                int count = (int)ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
                gapDataByLane[lane][bin] = count;
                pointer += 2;
            }
        }
    }
}
