/*
 * ETG type 6: parses the first non-time field as a double into Battery.
 */
package com.wellalin.traffic.codecs.qtdf.etg;

public class DATA_SR_006
    extends ETG_DATA_SR_Extension {
    public double Battery;

    @Override
    public void set(String[] nonTimeFields) throws Exception {
        Battery=Double.parseDouble(nonTimeFields[0]);
    }
}
