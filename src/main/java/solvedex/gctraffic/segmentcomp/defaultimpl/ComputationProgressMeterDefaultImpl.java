/*
 * Ignores action messages and keeps only the latest value passed to progress in a public field for
 * callers to read.
 */
package solvedex.gctraffic.segmentcomp.defaultimpl;

import solvedex.gctraffic.segmentcomp.ComputationProgressMeter;

public class ComputationProgressMeterDefaultImpl implements ComputationProgressMeter{

    @Override
    public void action(String msg) throws Exception {
        /* do nothing*/
    }
    
    public long lastProgressValue=0L;

    @Override
    public void progress(long value) throws Exception {
        lastProgressValue=value;
    }
    
}
