package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.ByteUtils;

/**
 * Internal class used to represent one thread of data from one channel.
 */
public class Marksman660BinRec {

    /**
     * Each bin holds two bytes, so the buffer is twice the number of bins per channel.
     */
    public Marksman660BinRec(int binsInB1, int binsInB2, int binsPerChannel) {
        this.bins1 = binsInB1;
        this.bins2 = binsInB2;
        thedata = new byte[binsPerChannel*2];
    }


    protected byte[] thedata;

    public int channel;
    protected int bins1, bins2;

    public int getData(int bin) {
        // Bin n is stored big-endian in bytes 2n and 2n+1.
        return ByteUtils.convertMotorolaToIntel(thedata[bin*2+1], thedata[bin*2]);
    }
}
