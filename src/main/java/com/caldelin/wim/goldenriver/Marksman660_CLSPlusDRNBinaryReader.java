/*
 * Produces one tally per channel record. Class counts come from the first bins1 bins, the vehicle
 * count is their sum, and the "rv" property is read from the single bin at index bins1+1.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.WimnetTally;

import java.util.GregorianCalendar;

public class Marksman660_CLSPlusDRNBinaryReader extends Marksman660_BinaryReader {
    public Marksman660_CLSPlusDRNBinaryReader() {
        super.getInfo().key = "gr660_cls0drn";
        super.getInfo().description = "GR Marksman 660 CLS+DRN";
    }

    @Override
    public MarksmanHeaderDataType getKey() {return MarksmanHeaderDataType.CLS_PLUS_DRN;}

    @Override
    public WimnetTally[] convert(Marksman660BinRec rec, GregorianCalendar gc) throws Exception {
        WimnetTally result = new WimnetTally();
        int sum = 0;
        // With bins1 = 4 this reads bin 5, so the record must hold at least bins1+2 bins.
        int rv = rec.getData(rec.bins1+1);
        for(int i=0; i<rec.bins1; i++) {
            result.setVehClassCount(i+1, rec.getData(i));
            sum += rec.getData(i);
        }
        result.setVehCount(sum);
        result.setNumberOfClassTallies(rec.bins1);
        result.setProperty("rv", rv);

        result.setLocId( this.getLocIdFromChannel(rec.channel) );
        result.setTime( gc.getTime().getTime());
        return new WimnetTally[] {result};
    }

    @Override protected void onReadHeader(MarksmanHeaderRec header) throws Exception {}
}
