package com.caldelin.wim.culway;

/**
 * Container for all of the information on group overload thresholds for the culway
 * algorithm.
 *  
 */

public class CulwayGroupLoadFactors
{
	/**
	 * Arrays are indexed by axle count minus one, so groups of 1 to 5 axles are supported.
	 */
	private double[] MaxLoad = new double[5];
	private double[] Threshold = new double[5];
	private double[] Tare = new double[5];
	private CulwayGroupOverloadAdjustment adjustment = new CulwayGroupOverloadAdjustment();

	public CulwayGroupLoadFactors()
	{
		//leave loads uninitialised ie zero
	}

	/**
	 * An axle count outside 1 to 5 returns 0.0 rather than throwing, but the setters throw for the
	 * same input.
	 */
	public double getMaxLoad(int axles)
	{
		try
		{
			return MaxLoad[axles - 1];
		}
		catch (Exception ex)
		{
			return 0.0;
		}
	}

	public void setMaxLoad(int axles, double value)
	{
		MaxLoad[axles - 1] = value;
	}

	public double getThreshold(int axles)
	{
		try
		{
			return Threshold[axles - 1];
		}
		catch (Exception ex)
		{
			return 0.0;
		}
	}

	public void setThreshold(int axles, double value)
	{
		Threshold[axles - 1] = value;
	}

	public double getTare(int axles)
	{
		try
		{
			return Tare[axles - 1];
		}
		catch (Exception ex)
		{
			return 0.0;
		}
	}

	public void setTare(int axles, double value)
	{
		Tare[axles - 1] = value;
	}

	/* Sets the threshold adjustments used for the module GVM and tare limits. */
	public void setAdjustment(CulwayGroupOverloadAdjustment value)
	{
		setAdjustment(value, true);
	}

	/**
	 * setAdjustment.
	 * Sets the threshold adjustments used for the module GVM and tare limits. May adjust the thresholds for all existing loads.
	 * @param value The adjustment (either correction or tolerance) to be set for the loads.
	 * @param updateCurrent boolean: when true, all existing values for load are adjusted.
	 */
	public void setAdjustment(CulwayGroupOverloadAdjustment value, boolean updateCurrent)
	{
		// When updateCurrent is false the new adjustment is stored but thresholds keep their older
		// values.
		adjustment = value;
		if (updateCurrent)
		{
			for (int i = 0; i < Threshold.length; i++)
			// Adjust all thresholds by same tolerance and correction.
			{
				// Threshold is max load times tolerance plus correction, e.g. 9000 × 0.10 + 1.0
				// gives 901.0 with the default adjustment.
				Threshold[i] = (MaxLoad[i] * adjustment.getTolerance()) + adjustment.getCorrectionFactor();
			}
		}
	}

	/* Returns the adjustment thresholds used for the module tare and gvm limits. */
	public CulwayGroupOverloadAdjustment getAdjsutment()
	{
		return adjustment;
	}

}
