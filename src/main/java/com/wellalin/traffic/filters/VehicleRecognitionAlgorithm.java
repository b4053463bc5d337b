package com.wellalin.traffic.filters;

/**
 * Asks its rules in array order and reports the first that finds an axle to split a vehicle at.
 */
class VehicleRecognitionAlgorithm {
    
  /** rules that must be tested to check to see whether a vehicle can
  * be extracted or not. Rules must be added in order of precedence
  */
  private VehicleRecognitionRule[] rules = new VehicleRecognitionRule[2];  

  /** If canExtractVehicle() returns a non-zero value then
  * this variable will contain the axle within the group that forms
  * a valid vehicle
  */
  private int extractionAxleId;
          
  private AxleCache cache;

  public VehicleRecognitionAlgorithm(AxleCache examiner) {
    cache = examiner;
          
    // Only the first slot is filled; the empty slot is skipped by canExtractVehicle.
    rules[0] = new Rule_LongestAxle();
  }
             
	/** only valid after canExtractVehicle() returned a non-zero value */
  public int getExtractionAxleId() {
    return  extractionAxleId; 
  }

  /** Interrogates rules on order of precedence whether a vehicle can be 
  * extracted from an axle grouping or not.
  *
  * @output extractionAxleId only valid if return value is non-zero
  *
  * @return the 1-based index of the triggered rule, or 0 if none triggered
  */
  public int canExtractVehicle() {
    // A single axle or none can never be split, so no rule is asked.
    if (cache.numberOfAxles() <= 1) {
      return 0;
    } else {
      for (int ruleIndex = 0; ruleIndex < rules.length; ruleIndex++) {
        if (rules[ruleIndex] == null) {
          continue;
        }
        int d = rules[ruleIndex].evaluate();
        
        // Any non-negative result is an axle index, so axle 0 also counts as a trigger.
        if (d > -1) {
          extractionAxleId = d;
          return  ruleIndex + 1;
        }
      }

      return  0;
    }
  }
}
