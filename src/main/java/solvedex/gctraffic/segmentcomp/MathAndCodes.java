/*
 * Growth, future-value arithmetic and code lookups that segment computations call.
 */
package solvedex.gctraffic.segmentcomp;

/**
 * math services and code lookups used by the segment computations
 */
public interface MathAndCodes {
    public double calculateGrowth(double aadtCurrent,int yearCurrent,double aadtPrev, int yearPrev);

    public double calculateFutureValue(double aadt, int years, double APR);

    /**
     * Returns whether a future value was computed; values are written into result, and callers
     * discard it on false.
     */
    public boolean calculateFutureValue(
            int[] years, double[] aadt, int computationYear, int futureYears,
            double minAPR, double maxAPR,
            GCSegmentComputationServiceInputs.FutureAlgorithm algorithm,
            FutureValueRec result);

    public int getCodeValue(GCAnalysisCode code);

    public GCTrafficClassDataScheme getClassDataScheme();

}
