package com.caldelin.wim.peek;

public class PeekTallyRecord {

    /**
     * The different tally record identifiers
     */
    static public byte ID_2000_TALLY_RECORD = (byte) 0x87;
    static public byte ID_3000_TALLY_RECORD = (byte) 0x80;

    /**
     * The different tally record sizes
     */
    static public int SIZE_2000 = 14;
    static public int SIZE_3000 = 15;

    public PeekTallyRecord(final byte[] data) {
    }
}
