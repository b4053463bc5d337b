/*
 * ETG type 5: two integer temperatures, which STATUSREPORTFactory copies onto vehicles recorded in
 * the same hour.
 */
package com.wellalin.traffic.codecs.qtdf.etg;

public class DATA_SR_005
    extends ETG_DATA_SR_Extension {

    public int CAB_TEMP;
    public int ROAD_TEMP;

    @Override
    public void set(String[] nonTimeFields) throws Exception {
        this.CAB_TEMP=Integer.parseInt(nonTimeFields[0]);
        this.ROAD_TEMP=Integer.parseInt(nonTimeFields[1]);
    }
}
