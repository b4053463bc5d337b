/*
 * Default math helpers: a fixed six-class scheme, compound growth and future-value formulas, and
 * code lookup by the code's own field.
 */
package solvedex.gctraffic.segmentcomp.defaultimpl;

import solvedex.gctraffic.segmentcomp.FutureValueRec;
import solvedex.gctraffic.segmentcomp.GCAnalysisCode;
import solvedex.gctraffic.segmentcomp.GCSegmentComputationServiceInputs;
import solvedex.gctraffic.segmentcomp.GCTrafficClassDataScheme;
import solvedex.gctraffic.segmentcomp.MathAndCodes;

public class MathAndCodesDefaultImpl implements MathAndCodes{

    private final GCTrafficClassDataScheme scheme;

    /**
     * Builds the returned scheme once, with ID 0, name "unknown" and classes named "Class 1"
     * through "Class 6".
     */
    protected MathAndCodesDefaultImpl() {
        int maxClasses=6;
        this.scheme=new GCTrafficClassDataScheme(0L,"unknown",maxClasses);
        for(int vc=1;vc<=maxClasses;vc++){
            scheme.setClassName(vc, "Class "+vc);
        }
    }
    
    
    @Override
    public double calculateGrowth(double currentValue, int currentYear, double previousValue, int previousYear) {
        if(previousValue==0.0){
            return 0.0;
        }
        if(currentValue==0.0){
            return 0.0;
        }
        if(currentYear<=previousYear){
            return 0.0;
        }
        // Annual compound rate: the log of the ratio divided by the year span, exponentiated,
        // minus one; e.g. 1000 in 2018 to 1210 in 2020 gives exp(ln(1.21)/2)-1 = 0.10. Zero values
        // or a non-increasing year span give 0.
        return Math.exp(Math.log(currentValue/previousValue)/(currentYear-previousYear))-1.0;
    }

    @Override
    public double calculateFutureValue(double currentADT, int numberOfYears, double changeFactor) {
        if(numberOfYears<=0){
            return 0.0;
        }
        // Inverse of calculateGrowth; e.g. 1000 over 2 years at 0.10 gives 1210.
        return currentADT*Math.pow(1.0+changeFactor, numberOfYears);
    }

    @Override
    public boolean calculateFutureValue(int[] years, double[] aadt, int currentYear, int numberOfYears, double minAPR, double maxAPR, GCSegmentComputationServiceInputs.FutureAlgorithm algorithm, FutureValueRec result) {
        return false;
    }

    @Override
    public int getCodeValue(GCAnalysisCode c) {
        return c.code;
    }

    @Override
    public GCTrafficClassDataScheme getClassDataScheme() {
        return scheme;
    }




    
    
}
