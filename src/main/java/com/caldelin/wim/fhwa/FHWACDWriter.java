/*
 * Writer that keeps all FHWAC4Writer behaviour and only reports card number D.
 */
package com.caldelin.wim.fhwa;

public class FHWACDWriter extends FHWAC4Writer {

    public FHWACDWriter() {

    }

    @Override
    public char cardNumber() {
        return 'D';
    }

}
