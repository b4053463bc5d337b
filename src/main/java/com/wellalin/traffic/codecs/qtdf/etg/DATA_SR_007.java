/*
 * ETG type 7: parses the first two non-time fields as integers into Piezo and Status.
 */
package com.wellalin.traffic.codecs.qtdf.etg;

public class DATA_SR_007
    extends ETG_DATA_SR_Extension{
    public int Piezo;
    public int Status;

    @Override
    public void set(String[] nonTimeFields) throws Exception {
        Piezo = Integer.parseInt(nonTimeFields[0]);
        Status = Integer.parseInt(nonTimeFields[1]);
    }

}
