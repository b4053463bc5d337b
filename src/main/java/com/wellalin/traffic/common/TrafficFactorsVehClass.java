/*
 * Holds one set of vehicle-class factors: an axle correction factor plus fractions of all trucks,
 * short trucks and motorcycles, each kept in slot 0 of its own TrafficFactor. Values come either
 * from a class-factor profile through setFrom, which also replaces the description and gives all
 * four the same origin, or one at a time through the setters.
 */
package com.wellalin.traffic.common;

public class TrafficFactorsVehClass 
{
  private final ACF acf = new ACF();
  private final TrafficFactor fractionTrucks = new TrafficFactor(1, 0.3);
  private final TrafficFactor MCycles        = new TrafficFactor(1, 0.02);
  private final TrafficFactor fractionShortTrucks = new TrafficFactor(1, 0.1); // part of fractionTrucks
  
  
  public final int index;
  
  private String description;
  public TrafficFactorsVehClass(int indexOfSource, String desc) {
    index = indexOfSource; 
    description = desc;
    
  }
  
  public String getDescription() { return description; }
  
  /**
   * @param profile source of the values and description
   * @param rfc 
   * @param origin
   * @throws ArrayIndexOutOfBoundsException if there are not enough values 
   * in the profile key for this code.
   * @see EstimationProfile.FactorType.ClassFactors for the key definition.
   */
  public void setFrom(EstimationProfile profile, int rfc,  TrafficFactor.TrafficFactorOrigin origin) throws ArrayIndexOutOfBoundsException
  {
    // Each rfc owns five consecutive slots: +0 ACF, +1 all trucks, +2 motorcycles, +3 short
    // trucks, and slot +4 is not read. For rfc 2 that is slots 10 to 13. If a read throws, the
    // values written before it stay applied.
    acf.setValue(profile.getValue(rfc * 5));
    setFractionTrucks(profile.getValue(rfc*5 + 1), profile.getValue(rfc*5 + 3));
    setMCycles(profile.getValue(rfc*5 + 2));
    setOrigin(origin);
    description = profile.getDescription(); 
  }
  
  
  /**
   * @return the axle correction factor
   */
  public ACF getACF() {
    return acf;
  }
  
  public void setAxlesPerVehicle(double value, TrafficFactor.TrafficFactorOrigin origin, String info) {
    // Reset to 0 first, so a non-positive axle count leaves 0 rather than the previous value; 2.5
    // axles per vehicle gives 0.4.
    acf.setValue(0);
    acf.setOrigin(origin, info);
    if (value > 0) {
      acf.setValue( 1 / value);
    }
  }
  

  public class ACF extends TrafficFactor
  {
    private ACF() { super(1, 0.5); }

    public double getACFAsPairs() 
    {
      // The stored value is vehicles per axle, so doubling gives vehicles per axle pair, e.g. 0.4
      // gives 0.8.
      return super.getValue(0) * 2;
    }
  
    public double getAxlesPerVehicle()
    {
      // Avoids dividing by zero when the factor is 0, for example after setAxlesPerVehicle was
      // given a non-positive count.
      if (super.getValue(0) > 0) {
        return 1 / super.getValue(0);
      } else return 0;
    }
  
    public void setValue(double value)
    {
      super.setValue(0, value);
    }
  
    public double getVehiclesPerAxle()
    {
      return getValue();
    }
  
    public double getValue()
    {
      return super.getValue(0);
    }
    
    @Override
    public String toString() { return Double.toString(getVehiclesPerAxle());}
  }
  
  public double getFractionTrucks()
  {
    return fractionTrucks.getValue(0);
  }
  
  public void setFractionTrucks(double allTrucks, double shortTrucks)
  {
    fractionTrucks.setValue(0, allTrucks);
    fractionShortTrucks.setValue(0, shortTrucks);
  }
  
  public double getMCycles()
  {
    return MCycles.getValue(0);
  }
  
  public void setMCycles(double value)
  {
    MCycles.setValue(0, value);
  }
  
  public double getShortTrucks() {
    return fractionShortTrucks.getValue(0);
  }
  
  /**
   * @return the fraction of all trucks that are not short trucks.
   */
  public double getComboTrucks() {
    // Short trucks are a subset of all trucks, so 0.3 trucks with 0.1 short leaves 0.2 combination
    // trucks.
    return fractionTrucks.getValue(0) - fractionShortTrucks.getValue(0);
  }
  
  
  private void setOrigin(TrafficFactor.TrafficFactorOrigin origin) {
   acf.setOrigin(origin);
   fractionTrucks.setOrigin(origin);
   MCycles.setOrigin(origin);
   fractionShortTrucks.setOrigin(origin);
  }
  
}
