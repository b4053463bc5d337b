/*
 * Inherits all writing from FHWAC4Writer and only reports card number '3'.
 */
package com.caldelin.wim.fhwa;

public class FHWAC3Writer extends FHWAC4Writer {

    @Override
    public char cardNumber() {
        return '3';
    }

}
