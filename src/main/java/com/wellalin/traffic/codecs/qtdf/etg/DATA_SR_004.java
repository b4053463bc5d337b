/*
 * ETG type 4: keeps the first non-time field as text and parses the second as a double; never
 * reported as a monitoring event.
 */
package com.wellalin.traffic.codecs.qtdf.etg;

public class DATA_SR_004
    extends ETG_DATA_SR_Extension {

   public String NTP_OP;
   public double Offset;


    @Override
    public void set(String[] nonTimeFields) throws Exception {
        this.NTP_OP=nonTimeFields[0];
        this.Offset=Double.parseDouble(nonTimeFields[1]);
    }
}
