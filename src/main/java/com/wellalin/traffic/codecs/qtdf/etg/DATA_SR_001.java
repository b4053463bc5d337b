/*
 * ETG status-report type 1; set reads no fields, so Restart stays zero.
 */
package com.wellalin.traffic.codecs.qtdf.etg;

public class DATA_SR_001
    extends ETG_DATA_SR_Extension{
    public int Restart;

    @Override
    public void set(String[] nonTimeFields) throws Exception {

    }
}
