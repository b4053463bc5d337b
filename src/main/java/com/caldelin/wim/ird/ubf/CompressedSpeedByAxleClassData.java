/*
 * Registers the compressed speed-by-axle-class record type as one record per period with index
 * fixed at zero. read consumes no bytes and toTally leaves the tally unchanged.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class CompressedSpeedByAxleClassData extends UniversalTallyRecord {
    
    public CompressedSpeedByAxleClassData() {
        super(EnumRecordType.COMPRESSED_SPEED_BY_AXLE_CLASS_DATA);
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

    /**
     * Nothing is read, so the file position stays where it was when read was called.
     */
    @Override
    public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {

    }

    @Override
    public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar gc, int recordInterval) {

    }
}
