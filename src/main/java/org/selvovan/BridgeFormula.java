/*
 * Checks a vehicle against US Interstate weight limits in pounds: each axle against the
 * single-axle limit, the gross mass against the gross limit, and every run of consecutive axles
 * against the bridge formula. Masses are scaled by 1000 and 2.205 before comparing, and axle
 * spacings are summed and divided by 0.3048 into foot offsets. getVehicleClass reports the first
 * failed rule as a number from 1 to 4, or 0 when all pass. test runs one rule by that same number,
 * and testAll is true only when getVehicleClass gives 0.
 */
package org.selvovan;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.EnforcementFilter;

public class BridgeFormula extends EnforcementFilter
{
  public final double LIMIT_SINGLE_AXLE = 20000.0;
  public final double LIMIT_TANDEM_AXLE = 34000.0;
  public final double LIMIT_GROSS = 80000.0;
  
  public BridgeFormula()
  {
    super.setNameDescription(-1, "Bridge Gross Weight Formula", "Vehicle weight limitations - US Interstate System");
  }
  
  
  private boolean isGVW80Overloaded(Vehicle veh)
  {
    double lbs = veh.getMass()*1000.0 * 2.205;
    return lbs > LIMIT_GROSS;
  }
  
  private boolean isSingleAxleOverloaded(Vehicle veh)
  {
    for(int i=0; i < veh.numberOfAxles(); i++ )
    {
      double lbs = veh.getAxle(i).getMass()*1000.0 * 2.205;
      if( lbs > LIMIT_SINGLE_AXLE )
        return true;
    }
    return false;
  }
  
  private boolean isDoubleAxleOverloaded(Vehicle veh)
  {
    return false;
  }
  


  private boolean isSpanOverloaded(Vehicle veh)
  {
	double currentDist=0.0;
    // Index 0 stays at 0. Each later entry adds that axle's spacing to a running total, so it
    // holds the axle's distance from the first axle. For example, spacings 3.0 and 1.2 give
    // offsets of about 9.84 and 13.78 ft.
    double[] axleOffsets_Ft = new double[veh.numberOfAxles()];
    /* Calculate axle offsets */
    for(int i=1; i < axleOffsets_Ft.length; i++ )
    {
      currentDist += veh.getAxle(i).getSpacing();
      axleOffsets_Ft[i] = currentDist / 0.30479999999999996; 
    }
    int naxles = veh.numberOfAxles();
    /* for each axle in the vehicle as the first axle of the span: */
    for(int checkAxle=0; checkAxle < naxles-1; checkAxle++ )
    {
    	// The span weight starts with its first axle and grows by one axle per inner step, so each
    	// check sees the total from checkAxle through i. A vehicle with fewer than two axles forms
    	// no span and passes.
    	double spanWeight_Lb = veh.getAxle(checkAxle).getMass()*1e3 * 2.205;
    	for(int i=checkAxle+1; i < naxles; i++)
  	    { 
	  	    /* let N = the number of axles in the span from checkAxle up to
	  	     * and including axle i. */
	  	    int N = i - checkAxle + 1;
	  	    /*let LN_Ft = the distance between the first axle of the span and
	  	     * the last axle of the span.
	  	     */
	  	    spanWeight_Lb += veh.getAxle(i).getMass()*1e3 * 2.205;
	        double LN_FT = axleOffsets_Ft[i] - axleOffsets_Ft[checkAxle];
	  	    /* W = 500(LN*N/(N-1) + 12N + 36) */
	  	    double maxWeight_Lb = calculateMaxWeight(LN_FT, N);
	  	    // One span over its formula limit fails the whole vehicle at once.
	  	    if( spanWeight_Lb > maxWeight_Lb )
	      	  return true;
  	    }
    }
    return false;
  }
  
  public double calculateMaxWeight(double LN_FT, int N)
  {
	  // N must be at least 2, which isSpanOverloaded always supplies. For example, a 4 ft span of
	  // 2 axles gives 500*(8+24+36) = 34000 lb, and 51 ft over 5 axles gives 500*(63.75+60+36) =
	  // 79875 lb.
	  return 500.0 * (LN_FT * N / (N - 1) + 12 * N + 36.0);
  }
  
  public double getLegalGroupMass(Vehicle vehicle, int groupid)
	      throws Exception
  {
	  /* Not used here */
	  return 0.0;
  }

  public boolean test(Vehicle vehicle, int rule, double tolerance)
    throws Exception
  {
	// Each case returns true when the vehicle passes that rule, and any other rule number passes.
	switch(rule)
	{
	case 1:
		/* Single-axle limit */
		return !isSingleAxleOverloaded(vehicle);
	case 2:
		/* Double-axle limit */
		return !isDoubleAxleOverloaded(vehicle);
	case 3:
		/* GVW limit */
		return !isGVW80Overloaded(vehicle);
	case 4:
		/* Bridge formula limit */
		return !isSpanOverloaded(vehicle);
	default:
		/* No rule */
		return true;
	}
  }

  public boolean testAll(Vehicle vehicle)
    throws Exception
  {
    int result = getVehicleClass(vehicle);
    if( result > 0 )
      return false;
    else
      return true;
  }
  
  public int getNumberOfClasses()
  {
    return 4;
  }
 
  public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty property)
  {
    switch(property)
    {
      case axles_per_vehicle: return 0;
      case axles_min: return 0;
      case axles_max: return 0;
      case wbase_min: return 0;
      case wbase_max: return 0;
      case description: return getVehicleDescription(vehClass);
      case class_stype: return VehicleClassificationSuperType.error;
      case code: return null;
    }
    return null;
  }
  
  public String getVehicleDescription(int vehclass)
  {
    switch(vehclass)
    {
      case 1: return "Single-Axle Weight";
      case 2: return "Tandem-Axle Weight";
      case 3: return "Gross Weight 80 kips";
      case 4: return "Bridge Formula Weight";
      default:
        return  super.getVehicleDescription(vehclass);
    }
  }
  
  public int getVehicleClass(Vehicle vehicle)
    throws Exception
  {
    // Checks run in this order, so a vehicle failing several rules reports gross weight (3) ahead
    // of tandem, single-axle or span failures.
    if( isGVW80Overloaded(vehicle) )
      return 3;
    else if( isDoubleAxleOverloaded(vehicle) )
      return 2;
    else if( isSingleAxleOverloaded(vehicle) )
      return 1;
    else if( isSpanOverloaded(vehicle) )
      return 4;
    else
      return 0;
  }
}
