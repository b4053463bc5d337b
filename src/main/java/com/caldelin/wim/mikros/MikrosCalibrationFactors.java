/*
 * Turns two raw readings for one axle into a single load: each reading is scaled by its weight
 * factor, and combineWeights merges the two results.
 */
package com.caldelin.wim.mikros;

public class MikrosCalibrationFactors  {

   double axle_difference_tolerance = 0.3;

   double temperatureCompensation;
   int[] weightFactors = new int[8];
   int[] steerFactors = new int[8];

   
   public double compensate(
       double axleLoad1, double axleLoad2,
       double temperature, boolean isFirstAxle )
   {
       double[] weightfactors = new double[2];

       // For the first axle the factor is steer times weight over 1000, otherwise the weight
       // factor alone; a factor of 1000 on a reading of 50000 gives 500.
       weightfactors[0] = isFirstAxle ? steerFactors[0] * weightFactors[0] / 1000.0 : weightFactors[0];
       weightfactors[1] = isFirstAxle ? steerFactors[1] * weightFactors[1] / 1000.0 : weightFactors[1];

       double tcfactor = 1.0;

       return combineWeights( tcfactor * weightfactors[0] * axleLoad1 / 100000.0, tcfactor * weightfactors[1] * axleLoad2 / 100000.0 );
   }
   
   public double combineWeights( double axleLoad1, double axleLoad2 ) {
      if ( axleLoad1 <= 0 && axleLoad2 <= 0 ) { // both is invalid
         return 0;
      }
      if ( axleLoad1 <= 0 ) {
         return axleLoad2;
      }
      if ( axleLoad2 <= 0 ) { 
         return axleLoad1;
      }
      
      // If one load exceeds the other by more than 30%, the larger wins, otherwise the mean is
      // returned: 100 and 140 give 140, while 100 and 120 give 110.
      double ratio = axleLoad2 / axleLoad1;
      if ( ratio > 1 + axle_difference_tolerance ) {
         return axleLoad2;
      }
      if ( 1 / ratio > 1 + axle_difference_tolerance ) {
         return axleLoad1;
      }
      
      return ( axleLoad1 + axleLoad2 ) / 2;
   }
}
