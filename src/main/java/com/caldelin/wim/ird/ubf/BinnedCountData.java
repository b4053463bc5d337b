/*
 * Reads one 2-byte little-endian vehicle count per active lane and adds the counts to an hourly
 * tally, lane n going to channel n+1. toTally adds each count to the channel's hourly summary and,
 * for intervals under an hour, also sets the matching subperiod's count. getLaneTotal, getTotal
 * and toTally all read laneTotals, so read must have filled it first.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.WimnetTally;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BinnedCountData extends UniversalTallyRecord {
    
    /**
     * Indexed by lane from zero, with one entry per active lane at read time.
     */
    public int[] laneTotals;
    
    public int getLaneTotal(int lane_index) {
        return laneTotals[lane_index];
    }
    
    public BinnedCountData() {
        super(EnumRecordType.COUNT_DATA);
    }
    
    // all channels in one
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
        // Two bytes per lane: with 3 active lanes the body is 6 bytes, lane 2 at bytes 4–5.
        byte[] data = new byte[2 * header.header.numberOfActiveLanes];
        laneTotals = new int[header.header.numberOfActiveLanes];
        int pointer = 0;
        raf.read(data);
        for (int idx = 0; idx < laneTotals.length; idx++) {
            laneTotals[idx] = (int)ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
            pointer += 2;
        }
    }
    
    @Override
    public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar time, int recordInterval) {
        for (int idx = 0; idx < laneTotals.length; idx++) {
            HourlyTallyRecord.HourlyChannelTally hctMain = hourlyTally.getHourlyChannelTally(idx + 1);
            hctMain.getHourlySummary().addVehCount(laneTotals[idx]);
            // With 5-minute records at minute 37 the count goes to subperiod 37/5 = 7.
            if (recordInterval < 60) {
                WimnetTally tally = hctMain.getSubperiod(time.get(Calendar.MINUTE) / recordInterval);
                if (tally != null) {
                    tally.setVehCount(laneTotals[idx]);
                }
            }
        }
    }
    
    /**
     * Sum over all lanes, zero when read found no active lanes.
     */
    public int getTotal() {
        int result = 0;
        for (int v : laneTotals)
            result += v;
        return result;
    }
}
