/*
 * Ties the SPD_MULT_LEN header type to the shared binary reader. Its convert returns one newly
 * created tally per channel record, and onReadHeader does nothing.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.WimnetTally;

import java.util.GregorianCalendar;

public class Marksman660_SPDByLENBinaryReader extends Marksman660_BinaryReader {

    @Override public MarksmanHeaderDataType getKey() {return MarksmanHeaderDataType.SPD_MULT_LEN;}

    @Override
    public WimnetTally[] convert(Marksman660BinRec rec, GregorianCalendar gc) throws Exception {
        WimnetTally result = new WimnetTally();
        int sum = 0;
        return new WimnetTally[] {result};
    }


    @Override protected void onReadHeader(MarksmanHeaderRec header) throws Exception {}
}
