/*
 * Holds the tolerance and correction that CulwayGroupLoadFactors uses to turn each maximum load
 * into a threshold, maxLoad × tolerance + correction, with defaults 0.10 and 1.0.
 */
package com.caldelin.wim.culway;

/**
 * Encapsulates the Culway algorithm adjustments for the group overloading checks.
 *  
 */

public class CulwayGroupOverloadAdjustment
{
	private double tolerance = 0.10;
	private double correctionFactor = 1.0d;

	public CulwayGroupOverloadAdjustment()
	{
	}

	public void setTolerance(double value)
	{
		tolerance = value;
	}
	
	public double getTolerance()
	{
		return tolerance;
	}
	
	public void setCorrectionFactor(double value)
	{
		correctionFactor = value;
	}

	public double getCorrectionFactor()
	{
		return correctionFactor;
	}
	
}
