package com.caldelin.wim.goldenriver;

/** Contains the data for the generic part of a tally record.
 */
public abstract class GR_TallyRecord 
{    
    long date;
    int  channel;
    /** Field name = Job. */
    int  job;
    /** Field name = Sequence. In speed-by-length records this is the length bin index. */
    int  sequence;

    public final int[] bins;

    protected GR_TallyRecord(int binCount)
    {
        this.bins = new int[binCount];
    }
        
    /**
     * Sum of all bins; this int can overflow if the counts are very large.
     */
    public final int getVehCount()
    {
        int result = 0;
        for (int i=0;i<bins.length;i++)
            result += bins[i];
        return result;
    }

}
