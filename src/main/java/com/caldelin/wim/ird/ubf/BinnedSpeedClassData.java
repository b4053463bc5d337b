/*
 * Decodes per-lane speed-bin counts and adds both the single bin counts and each lane's total to
 * the hourly summaries of a tally. read fills a lane-by-bin table of 2-byte little-endian counts
 * sized from the header's active lane count and speed bin count. toTally walks every tally
 * channel, maps channel n to lane n-1, and posts the bins the table holds. getLaneTotal,
 * numberOfSpeeds and toString read the same table, so read must come first.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class BinnedSpeedClassData extends UniversalTallyRecord {
    
    // by_lane, bin_type
    private int[][] speedDataByLane;
    
    public BinnedSpeedClassData() {
        super(EnumRecordType.BINNED_SPEED_CLASS_DATA);
    }
    
    /**
     * Taken from lane 0's row; throws when read found zero active lanes.
     */
    public int numberOfSpeeds() {
        return speedDataByLane[0].length;
    }

    // all times in one package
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
     * Sums one lane across all speed bins, e.g. 3, 5, 2 give 10.
     */
    public int getLaneTotal(int lane_index) {
        int result = 0;
        for (int s = 0; s < numberOfSpeeds(); s++) {
            result += speedDataByLane[lane_index][s];
        }
        return result;
    }

    @Override
    public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
        // Two bytes per lane per speed bin: 2 lanes and 15 bins make 60 bytes, lane 1 starting at
        // byte 30.
        byte[] data = new byte[2 * (header.header.numberOfActiveLanes * header.bds.speedBins.totalNumber)];
        raf.read(data);
        int pointer = 0;
        speedDataByLane = new int[header.header.numberOfActiveLanes][header.bds.speedBins.totalNumber];
        for (int lane = 0; lane < header.header.numberOfActiveLanes; lane++) {
            for (int bin = 0; bin < header.bds.speedBins.totalNumber; bin++) {
                int count = (int)ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
                speedDataByLane[lane][bin] = count;
                pointer += 2;
            }
        }
    }

    @Override
    public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar gc, int recordInterval) {
        for (int ch = 0; ch < hourlyTally.numberOfChannels(); ch++) {
            HourlyTallyRecord.HourlyChannelTally hct = hourlyTally.getHourlyChannelTally(ch + 1);
            // The bound is the header's current speed bin count, not the table width. With 3
            // channels and 2 lanes, every bin of channel 3 throws and is skipped, so that
            // channel's speed counts stay unchanged.
            for (int bin = 0; bin < header.bds.speedBins.totalNumber; bin++) {
                // Out-of-range bins or lanes are ignored per bin, and a missing lane
                // adds no vehicle count below.
                try {
                    hct.getHourlySummary().addSpeedCount(bin, speedDataByLane[ch][bin]);
                } catch (ArrayIndexOutOfBoundsException ignored) {
                    // bins or channels out of range are skipped
                }
            }
            if (ch < speedDataByLane.length) {
                hct.getHourlySummary().addVehCount(getLaneTotal(ch));
            }
        }
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Counts are space-separated and each lane ends with "; ", e.g. "4 9 1 ; 2 0 6 ; " for two
        // lanes of three bins.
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
