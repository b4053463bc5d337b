package solvedex.gctraffic.segmentcomp;

/**
 * holds the class result and the methods used to compute it
 */
public class ProcessClassResultInformation {
    public final ComputeClassResult classResult = new ComputeClassResult();
    /**
     * Holds five slots for the method codes used.
     */
    public final int[] methodsUsed = new int[5];
    public String toString() {
        return "Number "+classResult.allDirect.size();
    }
}
