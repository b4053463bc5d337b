/*
 * Tally record whose inherited sequence is the length bin index and whose bins hold speed-bin
 * counts.
 */
package com.caldelin.wim.goldenriver;

public class GR_TextSpeedByLengthRec extends GR_TallyRecord
{
    public GR_TextSpeedByLengthRec(int bins)
    {
        super(bins);
    }
    
    public int getLengthBin()
    {
        return sequence;
    }
    
    public int[] getSpeedBins()
    {
        return this.bins;
    }

}
