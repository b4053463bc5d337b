/*
 * Registers the speed-by-axle-class record type but reads no bytes and adds nothing to a tally. It
 * reports several records per period, yet setIndexWithinPeriod ignores its argument and the index
 * always reads back as zero.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class BinnedSpeedByAxleClassData extends UniversalTallyRecord {
    
    public BinnedSpeedByAxleClassData() {
        super(EnumRecordType.BINNED_SPEED_BY_AXLE_CLASS_DATA);
    }

    @Override
    public boolean hasMultiplePerPeriod() {
        return true;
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

    }

    @Override
    public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar gc, int recordInterval) {
    }
}
