/*
 * Shared TMG characters: continuation-record marker, space, zero and NUL padding, plus an
 * "undefined" marker.
 */
package com.caldelin.wim.fhwa;

public class TMGConstants {

    public static final char CONTINUATION_RECORD = '1';

    public static final char PAD = ' ';
    public static final char PAD_ZERO = '0';
    public static final char PAD_NULL = (char)0;   
    
    public static final String UNDEFINED = "undefined";
}
