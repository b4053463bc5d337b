/*
 * Splits each channel record into one vehicle-count tally per bin. All of them get the same time
 * and location ID.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.WimnetTally;

import java.util.GregorianCalendar;

public class Marksman660_CNTBinaryReader extends Marksman660_BinaryReader {
    public Marksman660_CNTBinaryReader() {
        super.getInfo().key = "gr660_cnt";
        super.getInfo().description = "GR Marksman 660 CNT";
    }

    @Override
    public MarksmanHeaderDataType getKey() {return MarksmanHeaderDataType.CNT;}

    @Override
    public WimnetTally[] convert(Marksman660BinRec rec, GregorianCalendar gc) throws Exception {
        // The array length is bins1, so the base reader advances its clock bins1 hours after each
        // block.
        WimnetTally[] result = new WimnetTally[rec.bins1];
        int sum = 0;
        for(int i=0; i<rec.bins1; i++) {
            result[i] = new WimnetTally();
            result[i].setTime( gc.getTime().getTime());
            result[i].setLocId( this.getLocIdFromChannel(rec.channel) );
            result[i].setVehCount(  rec.getData(i));
        }
        return result;
    }

    @Override protected void onReadHeader(MarksmanHeaderRec header) throws Exception {}
}
