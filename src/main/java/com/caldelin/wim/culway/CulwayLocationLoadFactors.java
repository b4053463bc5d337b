package com.caldelin.wim.culway;

/**
 * A class used to datastore site specific load factors, including axle group descriptions, axle group weights thresholds and corrections.
 */
public class CulwayLocationLoadFactors
{

	/**
	 * The index selects the group table: 0 is steer, 1 is drive and 2 is trailer. getGroup throws
	 * for any other index.
	 */
	private CulwayGroupLoadFactors[] groups;
	/**
	 * This is a fractional tolerance: 0.20 lets a vehicle weigh up to 120% of tare and still count
	 * as unloaded.
	 */
	private double tareTolerance = 0.20;
	private CulwayGroupOverloadAdjustment gvmAdjustment;

	/**
	 * This flag is only stored and reported here; nothing in this class reads it to change a
	 * calculation.
	 */
	private boolean useGroupAdjustments = false;
				
	// CTOR
	public CulwayLocationLoadFactors()
	{
		gvmAdjustment = new CulwayGroupOverloadAdjustment();

		groups = new CulwayGroupLoadFactors[3];

		for (int i = 0; i < 3; i++)
		{
			groups[i] =  new CulwayGroupLoadFactors();
		}
	}
	
	public CulwayGroupLoadFactors getGroup(int id)
	{
		return groups[id];
	}

	public CulwayGroupLoadFactors getSteerGroup()
	{
		return getGroup(0);
	}
	
	public CulwayGroupLoadFactors getDriveGroup()
	{
		return getGroup(1);
	}
	
	public CulwayGroupLoadFactors getTrailerGroup()
	{
		return getGroup(2);
	}

	public double getTareTolerance()
	{
		return tareTolerance;
	}
	
	public void setTareTolerance(double _tol)
	{
		tareTolerance = _tol;
	}

	public double getGVMOverloadTolerance()
	{
		return gvmAdjustment.getTolerance();
	}
	
	public void setGVMOverloadTolerance(double _tol)
	{
		gvmAdjustment.setTolerance(_tol);
	}

	public double getGVMOverloadCorrection()
	{
		return gvmAdjustment.getCorrectionFactor();
	}
	
	public void setGVMOverloadCorrection(double _corr)
	{
		gvmAdjustment.setCorrectionFactor(_corr);
	}
	
	/**
	 * Return the group tare correction factor according to a classified vehicle type
	 * @param vehclass The vehicle classification index (use the integer class code)
	 */

	public double getTareCorrectionFactor(int vehclass)
	{
		// Classes 1-4 get reduced tare factors: 0.75, 0.75, 0.85 and 0.95. Every other class,
		// including unknown ones, gets 1.0.
		switch(vehclass)
		{
			case 1: return 0.75;
			case 2: return 0.75;
      case 3: return 0.85;
      case 4: return 0.95;
			case 5: return 1.0;
			case 6: return 1.0;
			case 7: return 1.0;
			case 8: return 1.0;
			case 9: return 1.0;
			case 10: return 1.0;
			case 11: return 1.0;
			case 12: return 1.0;
      default: return 1.0;
		}
	}

	public boolean useAdjustments()
	{
		return useGroupAdjustments;
	}
	
	public void setUseAdjustments(boolean adj)
	{
		useGroupAdjustments = adj;
	}
	
}

// eof
