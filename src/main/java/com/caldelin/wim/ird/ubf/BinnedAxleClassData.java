/*
 * Decodes a per-lane table of axle-class counts and adds it to an hourly tally. read sizes its
 * buffer from the header's active lane count and axle bin count, fills classTotals lane by lane,
 * and builds laneTotals as each lane's running sum. toTally and numberOfClasses use those arrays,
 * so read must run first. The record is one per period, so the index-within-period methods keep a
 * fixed zero.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.WimnetTally;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BinnedAxleClassData extends UniversalTallyRecord {
    
    // by_lane, class_bin
    private int[][] classTotals;
    
    /**
     * Sum of every class count for each lane, built during read so toTally posts a lane total
     * without re-adding the row.
     */
    private int[] laneTotals;
    
    public BinnedAxleClassData() {
        super(EnumRecordType.BINNED_AXLE_CLASS_DATA);
    }
    
    /**
     * Width of lane 0's row, so this throws when read found zero active lanes or has not run.
     */
    public int numberOfClasses() {
        return classTotals[0].length;
    }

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
        // Counts are 2-byte little-endian values stored lane after lane: with 2 lanes and 13 axle
        // bins the body is 2*(2*13)=52 bytes, and lane 1 class 0 starts at byte 26.
        byte[] data = new byte[2 * (header.header.numberOfActiveLanes * header.bds.axleBins.totalNumber)];
        raf.read(data);
        int pointer = 0;
        classTotals = new int[header.header.numberOfActiveLanes][header.bds.axleBins.totalNumber];
        laneTotals = new int[header.header.numberOfActiveLanes];
        for (int lane = 0; lane < header.header.numberOfActiveLanes; lane++) {
            for (int aClass = 0; aClass < header.bds.axleBins.totalNumber; aClass++) {
                classTotals[lane][aClass] = (int)ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
                pointer += 2;
                laneTotals[lane] += classTotals[lane][aClass];
            }
        }
    }

    @Override
    public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar time, int recordInterval) {
        for (int idx = 0; idx < laneTotals.length; idx++) {
            // Tally channels are numbered from 1 while lanes are indexed from 0, so lane 0 feeds
            // channel 1.
            HourlyTallyRecord.HourlyChannelTally hctMain = hourlyTally.getHourlyChannelTally(idx + 1);
            // The subperiod is the minute divided by the interval: 15-minute records at 10:45 give
            // subperiod 3. Intervals of 60 or more skip this and only feed the hourly summary.
            if (recordInterval < 60) {
                WimnetTally tally = hctMain.getSubperiod(time.get(Calendar.MINUTE) / recordInterval);
                if (tally != null) {
                    // class count (idx = lane)
                    tally.setVehClassCounts(classTotals[idx], 1);
                    tally.setVehCount(laneTotals[idx]);
                }
            }
            
            // The hourly vehicle and class counts both add up the subperiods of the hour.
            hctMain.getHourlySummary().addVehCount(laneTotals[idx]);
            hctMain.getHourlySummary().addVehClassCounts(classTotals[idx], 1);
        }
    }
}
