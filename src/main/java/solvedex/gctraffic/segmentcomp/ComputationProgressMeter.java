package solvedex.gctraffic.segmentcomp;

/**
 * Receives the progress of a segment computation.
 */
public interface ComputationProgressMeter {

    /**
     * Reports the step that starts now.
     */
    void action(String msg) throws Exception;

    /**
     * Reports how far the current step has got.
     */
    void progress(long value) throws Exception;
}
