package com.wellalin.traffic.filters;

/**
 * Rules return an axle index of 0 or more to trigger, or -1 when they do not apply.
 */
abstract class VehicleRecognitionRule {
    
  public void setCache(AxleCache cache) { this.cache = cache; }
  
  //return RULE_NOT_TRIGGERED, or the axle to extract if successful
  public abstract int evaluate();
    
  protected AxleCache cache;
  protected int RULE_NOT_TRIGGERED = -1;
}
