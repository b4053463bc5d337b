/*
 * Estimates how many AADT count samples are needed for a functional class in an area type. It
 * reads a confidence level and a precision from a lookup table and combines them with the
 * coefficient of variation of the given AADT samples. The instance method looks up the table
 * entry, turns the confidence into a Z value, and passes it with the sample count to the static
 * finite-population formula.
 */
package gov.selvovan.hpms;

import com.ixnovia.math.GaussianDistribution;
import com.ixnovia.math.GeneralStats;

public class HPMSSampleSizeEstimation {
    /**
     * Indexed by AreaType ordinal and by functional class minus one; each entry holds a confidence
     * percent and a precision percent.
     */
    private int Table6_2[][][] = new int[4][6][2];  // Obtain Y and d by looking up value from Table

    public HPMSSampleSizeEstimation() {
        Table6_2[0][0] = new int[]{90,5};
        Table6_2[0][1] = new int[]{90,5};
        Table6_2[0][2] = new int[]{90,5};
        Table6_2[0][3] = new int[]{90,10};
        Table6_2[0][4] = new int[]{80,10};
        Table6_2[0][5] = new int[]{0,0};
        Table6_2[1][0] = new int[]{90,5};
        Table6_2[1][1] = new int[]{90,5};
        Table6_2[1][2] = new int[]{90,5};
        Table6_2[1][3] = new int[]{90,10};
        Table6_2[1][4] = new int[]{80,10};
        Table6_2[1][5] = new int[]{80,10};
        Table6_2[2][0] = new int[]{80,10};
        Table6_2[2][1] = new int[]{80,10};
        Table6_2[2][2] = new int[]{80,10};
        Table6_2[2][3] = new int[]{80,10};
        Table6_2[2][4] = new int[]{80,10};
        Table6_2[2][5] = new int[]{80,10};
        Table6_2[3][0] = new int[]{90,10};
        Table6_2[3][1] = new int[]{90,10};
        Table6_2[3][2] = new int[]{90,10};
        Table6_2[3][3] = new int[]{90,10};
        Table6_2[3][4] = new int[]{80,10};
        Table6_2[3][5] = new int[]{80,10};
    }

    /**
     * Computes n0 = Z²C²/d² and then n = n0/(1+(n0-1)/N). Example: Z 1.645, C 0.5 and d 0.1 give
     * n0 of about 67.65; with N 100 the denominator is about 1.667, so the result is about 40.6,
     * which rounds to 41.
     */
    public static int calculateSampleSize(double Z, double C, double d, int N) {
        double numerator = Z*Z*C*C/(d*d);
        double denominator = 1+(1/(double)N)*(numerator-1);
        return (int)Math.round(numerator/denominator);
    }

    public enum AreaType{
        RURAL,
        SMALL_URBAN,
        URBANIZED_UNDER_200k,
        URBANIZED_OVER_200k
    }

    public SampleSizeResult calculateSampleSize(double[] aadt_samples, int numberInTOPS,
                                                 AreaType areaType, int functionalClass) {
        SampleSizeResult result = new SampleSizeResult();
        // functionalClass must be 1 to 6, otherwise the lookup throws
        // ArrayIndexOutOfBoundsException. Example: confidence 90 gives y 0.95, and precision 10
        // gives d 0.10.
        int[] precision_rates = Table6_2[areaType.ordinal()][functionalClass-1];
        result.y = 0.5+precision_rates[0]/200.0;
        result.Z = GaussianDistribution.PhiInverse(result.y);
        result.d = precision_rates[1]/100.0;
        result.generalStats = GeneralStats.generalStats(aadt_samples);
        // The coefficient of variation is taken from the samples only
        result.numberSamples = calculateSampleSize(result.Z, result.coefficient_of_variation(), result.d,numberInTOPS);
        return result;
    }



    public class SampleSizeResult {
        public int numberSamples;
        public double y, Z, d;
        public double[] generalStats;

        /**
         * Standard deviation over mean of the AADT samples; generalStats must be filled first, as
         * calculateSampleSize does before calling this.
         */
        public double coefficient_of_variation() {
            return generalStats[GeneralStats.INDEX.STDDEV.ordinal()]/
                    generalStats[GeneralStats.INDEX.AVG.ordinal()];
        }
    }
}
