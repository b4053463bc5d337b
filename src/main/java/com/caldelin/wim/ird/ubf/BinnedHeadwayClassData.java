/*
 * Handles the headway-bin record by moving the file past its body without keeping any counts, and
 * adds nothing to the tally. It is one record per period with a fixed index of zero.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class BinnedHeadwayClassData extends UniversalTallyRecord {
    
    public BinnedHeadwayClassData() {
        super(EnumRecordType.BINNED_HEADWAY_CLASS_DATA);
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
        // the record is consumed but its contents are not kept
        byte[] data = new byte[2 * (header.header.numberOfActiveLanes * header.bds.headwayBins.totalNumber)];
        // Moves the file position past the body, 2 bytes per lane per headway bin: 3 lanes and 6
        // bins make 36 bytes.
        raf.read(data);
    }

    @Override
    public void toTally(TCCStationHeader header, HourlyTallyRecord hourlyTally, GregorianCalendar gc, int recordInterval) {
    }
}
