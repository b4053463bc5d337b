package com.caldelin.wim.culway;

import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.EnforcementFilter;

import org.ixdalin.wimnet.IxdalinClassifier;

/**
 * A filter class used to classify vehicles based on their group masses
 * against the steadfast (legal) mass thresholds. The class is also (now quite primitively) 
 * aware of permit vehicles.
 */
public class CulwayLegalLoadCalculator extends EnforcementFilter 
{

	/**
	 * Default CTOR. Note: the init() method needs to be called before the instance can be used.
	 */
	public CulwayLegalLoadCalculator()
	{
		super.setNameDescription(6,"Wellalin overload classifier", "Wellalin overload classifier");

		vehClasses[1] = 	super.createVC("unloaded", VehicleClassificationSuperType.combination_trucks, 2.0, 2, 2, 0.0, 0.0);
		vehClasses[1].setCode("UN");
	
		vehClasses[2] = super.createVC("legally loaded", VehicleClassificationSuperType.combination_trucks, 2.0, 2, 2, 0.0, 0.0);
		vehClasses[2].setCode("PN");
		
		vehClasses[3] = super.createVC("gross weight overload",  VehicleClassificationSuperType.combination_trucks, 2.0, 2, 2, 0.0, 0.0);
		vehClasses[3].setCode("ON");
		
		vehClasses[4] = super.createVC("group weight overload",  VehicleClassificationSuperType.combination_trucks, 2.0, 2, 2, 0.0, 0.0);
		vehClasses[4].setCode("ON");

    vehClasses[5] = super.createVC("gross or group weight overload",  VehicleClassificationSuperType.combination_trucks, 2.0, 2, 2, 0.0, 0.0);
    vehClasses[5].setCode("ON");
  }
  
	/**
	 * CTOR. Passes in a summary of the Location Load Factors to be used in the analysis.  
	 * @param _llf The summary of Load Factors to be used in the calculation
	 */
	public CulwayLegalLoadCalculator(CulwayLocationLoadFactors _llf)
	{
		this();
		this.setLLF(_llf);
	}

  public void setUsePermitVehicles(boolean usePermitVehicles) {
    this.usePermitVehicles = usePermitVehicles;
  }

  protected void setLLF(CulwayLocationLoadFactors _llf)
	{
		llf = _llf;
	}

	protected CulwayLocationLoadFactors getLLF()
	{
		return llf;
	}
	
	public void doInit() throws Exception
	{
		// Read the Load Factors from the site
		super.doInit();
		llf = super.getSite().getLoadFactors();
	}
	
	/**
	 * 
	 * Returns the number of vehicle classifications supported by the classifier
	 */
	public int getNumberOfClasses()
	{
		return 4;
	}

	/**
	 * Returns the axle group length
	 */
	public double getGrouplength()
	{
		return 2.1;
	}

	/**
	 * Classifies an overloaded vehicle, according to a 4 class scheme
	 */
	public int getVehicleClass(Vehicle veh) throws Exception
	{
		// Group-based checks index groups from 0, so a vehicle with no groups is regrouped first;
		// otherwise every group test would see zero groups and pass.
		if (veh.numberOfGroups() == 0) veh.reclassifyGroups();
		// Classes are checked in priority order: a gross overload wins over a group overload, and
		// only a vehicle passing both is split into unloaded (1) or legally loaded (2). A
		// tolerance of 0 is used throughout.
		if (overloadedGVM(veh, 0)) return 3;
		if (overloadedGroup(veh, 0, false)) return 4;
		return unloaded(veh, 0) ? 1 : 2;
	}
	
	public String getVehicleDescription(int vehclass)
	{
		try
		{
			return vehClasses[vehclass].getName();
		}
		catch (Exception ex)
		{
			return "unknown";
		}
	}
	
	/**
	 * Returns true if the vehicle is unloaded or legally loaded
	 */
	public boolean testAll(Vehicle veh) throws Exception
	{
		int vehclass = getVehicleClass(veh);
		return (vehclass == 2
          || vehclass == 1);
	}
	
	/**
	 * Checks whether a vehicle exceeds the load constraints. 
	 * @param veh The vehicle to be tested
	 * @param rule Set to one of the vehicle class numbers 1-5
	 * @param tolerance An additional tolerance value to be tested
	 */
	public boolean test(Vehicle veh, int rule, double tolerance) throws Exception
	{
		if (veh.numberOfGroups() == 0) veh.reclassifyGroups();
		// Rule values are numbered from 1
		switch(rule-1)
		{
			case 0: return unloaded(veh, tolerance);
			// Legally loaded means none of the other tests hold at the same tolerance, so a
			// vehicle under the tare limit is never counted here even if it is light.
			case 1: return !(unloaded(veh, tolerance) || overloadedGVM(veh, tolerance) || overloadedGroup(veh, tolerance, false) );
			case 2: return overloadedGVM(veh, tolerance);
			case 3: return overloadedGroup(veh, tolerance, false);
      case 4: return overloadedGVMOrGroup(veh, tolerance, false);
			// Rule numbers outside 1-5 always pass.
			default: return true;
		}
	}

  /**
   * Performs an overload test on a single vehicle group
   * @param veh The vehicle
   * @param grp The group index
   * @param tolerance An additional tolerance to be applied to the standard max load factor
   * @param mark Flag that forces the method to mark the group as overloaded
   * @return Returns true if an overloaded group is found. 
   */
  public boolean overloadedGroup(Vehicle veh, int grp, double tolerance, boolean mark) throws Exception
  {
    AxleGroup agrp = veh.getGroup(grp);
    // Group mass must strictly exceed the threshold plus tolerance; a mass equal to the limit is
    // legal.
    boolean res = (agrp.getMass() > this.getLegalGroupMass(agrp, grp, veh.numberOfGroups(), veh.getTime()) + tolerance);
    if (res && mark) agrp.setIsOverloaded(true);
    return res;
  }
  
  /**
   * Checks whether one or more group (maximum load) limits are exceeded
   * @param veh The vehicle
   * @param tolerance An additional tolerance to be applied to standard axle mass exceedance check
   * @param mark Flag that forces the method to mark groups as overloaded
   * @return Returns true if one or more overloaded groups are found. 
   */
  public boolean overloadedGroup(Vehicle veh, double tolerance, boolean mark) throws Exception
  {
    boolean res = false;
    for (int i = 0; i < veh.numberOfGroups(); i++)
    {
      if (overloadedGroup(veh, i, tolerance, mark))
      {
        res = true;
        // Without marking, the first overloaded group is enough; with marking, the loop keeps
        // going so every overloaded group gets flagged.
        if (!mark) return true;
      }
    }
    return res;
  }
  	
  public boolean overloadedGVMOrGroup(Vehicle veh, double tolerance, boolean mark) throws Exception
  {
    if (overloadedGVM(veh, tolerance)) return true;
    return overloadedGroup(veh, tolerance, mark);
  }
  
	/**
	 * Tests a vehicle's mass against its legal gross vehicle mass (GVM)
	 * @param veh The vehicle to be tested 
	 * @return True is the gross mass exceeds the legal gross vehicle mass plus the tolerance
	 */
	public boolean overloadedGVM(Vehicle veh, double tolerance) throws Exception
	{
		return (degreeOfGVMOverloading(veh, tolerance) > 0.0);
	}

	public double degreeOfGVMOverloading(Vehicle veh, double tolerance) throws Exception
	{
		return veh.getMass() - (getLegalGVM(veh) + tolerance);
	}
	
  private boolean usePermitVehicles = false;
  
	@Override
	public double getLegalGVM(Vehicle veh) throws Exception
	{
    // The permit or whole-vehicle limit is used only when it is positive; a return of 0 means no
    // such limit applies, and the group sum is used instead.
    if (usePermitVehicles)
    {
      double mass = gvmUsingWholeVehicle(veh);
      if (mass > 0) return mass;
    }
    return gvmUsingGroups(veh);
	}


  public double getLegalGroupMass(Vehicle veh, int grp)	throws Exception
	{
		return getLegalGroupMass(veh.getGroup(grp), grp, veh.numberOfGroups(), veh.getTime());
	}
		
	public double gvmUsingGroups(Vehicle veh)
	{
		double mass = 0.0;
    // Regrouping here uses the Ixdalin classifier, not veh.reclassifyGroups(), so the grouping
    // can differ from the path in test().
    if (veh.numberOfGroups() == 0) classifier.reGroup(veh);
		for (int grpid = 0; grpid < veh.numberOfGroups(); grpid++)
		{
			// The GVM sum uses each group's max load, while overloadedGroup checks against
			// thresholds, so the two checks can use different limits for the same group.
			mass += getLegalGroupMassForGVM(veh.getGroup(grpid), grpid, veh.numberOfGroups());
		}
		// Now add a tolerance to the mass before checking it.
		mass = mass * (1.0+llf.getGVMOverloadTolerance()) + llf.getGVMOverloadCorrection();
		return mass;
	}

  private final IxdalinClassifier classifier = new IxdalinClassifier();
  
  public double gvmUsingWholeVehicle(Vehicle veh) throws Exception
  {
    int craneTruckId = classifier.getPermitVehicleIdentifier().getVehicleClass(veh);
    if (craneTruckId > 0) return classifier.getPermitVehicleIdentifier().getDefinition(craneTruckId).getLegalMass();
    if (classifier.isRigidQuadDog(veh)) 
    {
      double mass = 2d * (veh.getGroup(0).getMass() + veh.getGroup(1).getMass());
      // For a rigid quad dog, the limit is twice the mass of the first two groups, capped at 50.
      // For example, groups of 12 and 14 give 52, which is capped to 50.
      return mass > 50d ? 50d : mass;
    }
    return 0;
  }
  
	public boolean unloaded(Vehicle veh, double tolerance)
	{
		// Unloaded means strictly below tare scaled by the tare tolerance. For example, tare 15
		// with the default tolerance 0.20 and tolerance 0 gives a limit of 18.
		return (veh.getMass() < veh.getTareMass()*(1.0+llf.getTareTolerance()) + tolerance);
	}
	
	public double getLegalGroupMass(AxleGroup grp, int id, int n, long date) throws Exception
  {
    // Need to enforce maximum legal axle-group loads

    // Get the load limit for the group
    if (id == 0)
    {
      return llf.getSteerGroup().getThreshold(grp.size());
    }
    else
    {
      // See if it's a single trailer - if so use trailer
      if (n == 2) 
      {
        return llf.getTrailerGroup().getThreshold(grp.size());
      }
      else if (id == 1)
      {
        return llf.getDriveGroup().getThreshold(grp.size());
      }
      return llf.getTrailerGroup().getThreshold(grp.size());
    }
  }
  
	private double getLegalGroupMassForGVM(AxleGroup grp, int id, int n)
  {
    // Need to enforce maximum legal axle-group loads

    // Get the load limit for the group
    if (id == 0)
    {
      return llf.getSteerGroup().getMaxLoad(grp.size());
    }
    else
    {
      // See if it's a single trailer - if so use trailer
      if (n == 2) 
      {
        return llf.getTrailerGroup().getMaxLoad(grp.size());
      }
      else if (id == 1)
      {
        return llf.getDriveGroup().getMaxLoad(grp.size());
      }
      return llf.getTrailerGroup().getMaxLoad(grp.size());
    }
  }
  
	public double getUnloadedGroupMass(AxleGroup grp, int id, int n)
  {
    // Get the tare mass for the group
    if (id == 0)
    {
      return llf.getSteerGroup().getTare(grp.size());
    }
    else
    {
      // See if it's a single trailer - if so use trailer
      if (n == 2) 
      {
        return llf.getTrailerGroup().getTare(grp.size());
      }
      else if (id == 1)
      {
        return llf.getDriveGroup().getTare(grp.size());
      }
      return llf.getTrailerGroup().getTare(grp.size());
    }
  }
  
	private CulwayLocationLoadFactors llf;
		
}

// eof
