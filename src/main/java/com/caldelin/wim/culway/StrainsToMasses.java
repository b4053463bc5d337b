/*
 * Turns per-axle strain readings into axle masses. Strains are first scaled by sensitivity and a
 * power, and the steer factor is applied. An influence matrix is then built from the differences
 * between axle positions, inverted in place and multiplied by the scaled vector. The calibration
 * comes from getFactors, which the caller fills before calling solve.
 */
package com.caldelin.wim.culway;

/**
 * Converts axle strains to axle masses using an inverted influence matrix
 */
public class StrainsToMasses {
    
    private int MAX_CULWAY_AXLE = 40;
    private CulwayCalibrationFactors FCalFactors = new CulwayCalibrationFactors();
    
    /**
     * A zero or negative influence length gives 0. The complex table is indexed as
     * distance*100+1000, so 1.234 gives 1123 and only -10.00 to 9.99 hits the table. The linear
     * form is a triangle: with length 4, distance 1 gives 0.5 and distances of 2 or more give 0.
     */
    private double GetResponse(double aDist) {
        double result = 0.0;
        if( FCalFactors.getInfluenceLength() <= 0.0 ) return result;
        
        if( FCalFactors.getUseComplexLongitudinalUIL() ) {
        	int cindex = (int)(Math.round(aDist * 100) + 1000); 
            if ( (cindex < 2000) && (cindex >= 0) ) 
                result = FCalFactors.getComplexUIL()[cindex];
            else
                result = 0.0; // outside the influence line table
        }
        else{
        	result = 1.0 - Math.abs(aDist) / (FCalFactors.getInfluenceLength()/2.0);
            if (result < 0.0) result = 0.0; 
        }
        return result;
    }

    /**
     * Works in place without row swaps: it adds 1 to the diagonal, pivots on each diagonal entry
     * minus 1, and subtracts 1 at the end. A pivot of exactly 0 returns early and leaves the
     * matrix partly reduced.
     */
    private void InvertInfluenceMatrix(double[][] FInfluenceMatrix, int FNumberOfAxles) {
        final double[][] iM = FInfluenceMatrix;
        final int NA = FNumberOfAxles;
        double P = 0;
        double Q = 0;

        for (int I=0; I< NA; I++)
            iM[I][I] = iM[I][I] + 1.0;

        for (int M=0; M< NA; M++)
        {
            P = iM[M][M] - 1.0;
            if (P == 0) return;
            for (int J=0; J< NA; J++)
                iM[M][J] = iM[M][J] / P;

            for ( int I=0; I< NA; I++ )
            {
                if (I != M)
                {
                    Q = iM[I][M];
                    for ( int J=0; J< NA; J++ )
                        iM[I][J] = iM[I][J] - Q * iM[M][J];
                }
            }

        }

        for ( int I=0; I< NA; I++ )
            iM[I][I] = iM[I][I] - 1.0;
    }
    
    private void printMatrix(double[][] FInfluenceMatrix, int FNumberOfAxles){
    	for(int K=0;K<FNumberOfAxles;K++){
    		for(int Z=0;Z<FNumberOfAxles;Z++) System.out.print(FInfluenceMatrix[K][Z]+"  ");
    		System.out.println();
    	}
    }
    
    /**
     * Strains is changed in place (negatives become 0). RelativeDistances[K-1] is the spacing
     * before axle K, so FNumberOfAxles-1 entries are read; the scratch arrays hold 40 axles, but
     * the result has exactly FNumberOfAxles entries.
     */
    public double[] solve(int[] Strains, double[] RelativeDistances, int FNumberOfAxles) throws Exception {
        double[] FMassVector = new double[MAX_CULWAY_AXLE];
        double[][] FInfluenceMatrix = new double[MAX_CULWAY_AXLE][MAX_CULWAY_AXLE];
        double[] AbsoluteDistances = new double[MAX_CULWAY_AXLE];
        double[] Masses = new double[FNumberOfAxles];;

        if ( FNumberOfAxles > MAX_CULWAY_AXLE ) {
            throw new Exception("Maximum axles exceeded");
        }

        // convert strains to uncorrected masses
        double sens = FCalFactors.getSensitivity();
        for ( int K=0; K< FNumberOfAxles; K++)
        {
        	if(Strains[K]<0 ) Strains[K]=0;
        	// Example: sensitivity 0.01, power 1 and strain 500 give 5.0.
        	FMassVector[K] = sens*Math.pow(Strains[K], FCalFactors.getNonLinearPower());
        }

        // get the distances
        AbsoluteDistances[0] = 0;
        for ( int K=1; K< FNumberOfAxles; K++ )
            AbsoluteDistances[K] = AbsoluteDistances[K-1] + RelativeDistances[K-1];

        FMassVector[0] *= FCalFactors.getSteerFactor();
        // The second axle is also steer-scaled when it lies within the group separation distance
        // of the first, for example at 1.2 with a separation of 2.5.
        if ( AbsoluteDistances[1] <= FCalFactors.getGroupSeperationDistance() )
            FMassVector[1] = FMassVector[1] * FCalFactors.getSteerFactor();

        // create the vehicle influence matrix
        for ( int K=0; K< FNumberOfAxles; K++ )
            for ( int Z=0; Z< FNumberOfAxles; Z++ )
                FInfluenceMatrix[K][Z] = GetResponse( AbsoluteDistances[K] - AbsoluteDistances[Z] );
        // invert the influence matrix
        InvertInfluenceMatrix( FInfluenceMatrix, FNumberOfAxles );
        // calculate the axle masses
        for ( int K=0; K< FNumberOfAxles; K++ )
        {
        	Masses[K] = 0.0;
            for ( int Z=0; Z< FNumberOfAxles; Z++ )
                Masses[K] += FInfluenceMatrix[K][Z] * FMassVector[Z];
        }
        
        return Masses;
}
    
    
    public CulwayCalibrationFactors getFactors(){
        return FCalFactors;
    }
    
}
