/*
 * Each record holds two consecutive blocks of bins1 bins. The count for class i+1 is bin i plus
 * bin i+bins1, and the second block's total is kept as the "rv" property. One tally is produced
 * per channel record.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.WimnetTally;

import java.util.GregorianCalendar;

public class Marksman660_CLSByDRNBinaryReader extends Marksman660_BinaryReader {
    public Marksman660_CLSByDRNBinaryReader() {
        super.getInfo().key = "gr660_cls1drn";
        super.getInfo().description = "GR Marksman 660 CLS*DRN";
    }

    @Override
    public MarksmanHeaderDataType getKey() {return MarksmanHeaderDataType.CLS_MULT_DRN;}

    @Override
    public WimnetTally[] convert(Marksman660BinRec rec, GregorianCalendar gc) throws Exception {
        WimnetTally result = new WimnetTally();
        int sum = 0;
        int rv =0;
        for(int i=0; i<rec.bins1; i++) {
            // With bins1 = 2 and bins 5, 3, 1, 2, class 1 gets 6, class 2 gets 5, the vehicle
            // count is 11 and rv is 3.
            int classcount = rec.getData(i)+rec.getData(i+rec.bins1);
            result.setVehClassCount(i+1, classcount);
            sum += classcount;
            rv += rec.getData(i+rec.bins1);
        }
        // Unlike the CLS reader, the location ID is set whether or not a site is attached.
        result.setLocId( this.getLocIdFromChannel(rec.channel) );
        result.setVehCount(sum);
        result.setNumberOfClassTallies(rec.bins1);
        result.setProperty("rv", rv);

        result.setTime( gc.getTime().getTime());
        return new WimnetTally[] {result};
    }
    @Override protected void onReadHeader(MarksmanHeaderRec header) {}
}
