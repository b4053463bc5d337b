/*
 * Turns each channel record into one tally. The first bins1 bins become class counts 1 to bins1,
 * and their total becomes the vehicle count. A location ID is set only when a site is attached.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.WimnetTally;

import java.util.GregorianCalendar;

public class Marksman660_CLSBinaryReader extends Marksman660_BinaryReader {
    public Marksman660_CLSBinaryReader() {
        super.getInfo().key = "gr660_cls";
        super.getInfo().description = "GR Marksman 660 CLS";
    }

    @Override
    public MarksmanHeaderDataType getKey() {return MarksmanHeaderDataType.CLS;}

    @Override
    public WimnetTally[] convert(Marksman660BinRec rec, GregorianCalendar gc) throws Exception {
        WimnetTally result = new WimnetTally();
        result.setTime(gc.getTimeInMillis());
        result.setChannel(rec.channel);
        if (super.getSite() != null) {
            result.setLocId( this.getLocIdFromChannel(rec.channel) );
        }
        result.setNumberOfClassTallies( rec.bins1 );
        int sum =0;
        // With bins1 = 3 and bins 4, 0, 7, classes 1 to 3 get 4, 0 and 7 and the vehicle count is
        // 11.
        for(int i=0; i<rec.bins1; i++) {
            int count = rec.getData(i);
            result.setVehClassCount(i+1, count);
            sum += count;
        }
        result.setVehCount(sum);
        return new WimnetTally[] {result};
    }

    @Override protected void onReadHeader(MarksmanHeaderRec header) throws Exception {}
}
