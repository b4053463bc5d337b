/*
 * ETG status-report type 2; its fields survive only as raw event text.
 */
package com.wellalin.traffic.codecs.qtdf.etg;

public class DATA_SR_002
    extends ETG_DATA_SR_Extension {

    @Override
    public void set(String[] nonTimeFields) throws Exception {

    }
}
