package com.caldelin.wim.mikros.trafbase;

public class TVBHeader
{
    /**
     * The 57 bytes of raw data.
     * <p> This is for internal use. To interface with the header,
     * you should preferably add the appropriate methods here to abstract
     * the implementation.
     */
    public byte[] data;

    public TVBHeader() {
        // The size matches the header record that TrafBaseTBVList.readAll reads before the vehicle
        // records.
        data = new byte[57];
    }
}
