package com.wellalin.traffic.common;

/**
 * Methods for traffic factors used for generating truck volumes or
 * factoring up partial counts to 24-hr intervals.
 */
public interface TrafficFactorSet 
{ 
  /**
   * @return TrafficFactor, if the set contains seasonal factors.
   * Null, if no data is available.
   */
  public TrafficFactor getSeasonalFactors();
  /**
   * Same contract as getSeasonalFactors, for day-of-week factors.
   */
  public TrafficFactor getDailyFactors();
  
  /**
   * Generate a set of seasonal and daily factors for the specified date
   * @param dateTime
   * @return seasonal-daily factors, null if no data is available.
   */
  public double[] getSeasonalDaily(long dateTime);
  
  /**
   * 
   * @return true if either seasonalFactors or dailyFactors record(s) 
   * are present in the TrafficFactorSet.
   */
  public boolean hasTimeFactors();
  
  /**Generate class factors for the specified direction and roadway family code
   * @param rfc
   * @param month
   * @return the class factor values and origin, null if not available
   */
  public TrafficFactorsVehClass getClassFactors(int rfc, int month);
  
  /**
   * True when getClassFactors can return class factors for at least some direction and code.
   */
  public boolean hasClassFactors();
  
  /**
   * Annual growth factors of the set; hasAnnualGrowthFactor tells whether any are present.
   */
  public TrafficFactor getAnnualGrowthFactors();
  public boolean hasAnnualGrowthFactor();
}
