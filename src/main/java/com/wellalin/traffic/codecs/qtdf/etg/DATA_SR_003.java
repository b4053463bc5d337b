/*
 * ETG type 3: parses the first two non-time fields as integers into Loop and Frequency, and a
 * non-number throws NumberFormatException.
 */
package com.wellalin.traffic.codecs.qtdf.etg;

public class DATA_SR_003
    extends ETG_DATA_SR_Extension {

    public int Loop;
    public int Frequency;

    @Override
    public void set(String[] nonTimeFields) throws Exception {
        Loop = Integer.parseInt(nonTimeFields[0]);
        Frequency = Integer.parseInt(nonTimeFields[1]);


    }
}
