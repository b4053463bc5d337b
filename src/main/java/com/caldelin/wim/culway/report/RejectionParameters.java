/*
 * Holds the thresholds that RejectionClass rules read, filled either from a site's configuration
 * or by copying another instance. The public setProps derives each value from the station and its
 * benchmark parameters, then passes them to the private setProps, which applies the speed default.
 * copyFrom goes through the same private method.
 */
package com.caldelin.wim.culway.report;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;

/**
 * To hold parameters for all rules triggered.
 */
public class RejectionParameters {

	/**
	 * Used when the speed limit is 1 or less, in which case the speed bounds become 150 and 50.
	 */
	public final int DEFAULT_SPEEDKPH=100;
	public double  MinVehicleMass;
	public double  MaxVehSpeed;
	public double  MinVehSpeed;
	public double  MaxAxleMass;
	public double  MinAxleSpacing;
	public double  MaxAxleSpacing;
	public int     MinAxleCount;
	public double  MaxSteerMass;
	public boolean useCRP = false;
	public double SpeedLimit;

	public void setProps(TrafficMonitoringStation logprops,int locid) throws Exception	{
		try	{
			// Any failure while looking up this location's limit, including a missing position,
			// falls back to the station default.
			SpeedLimit=logprops.getPositionById(locid).getSpeedLimit().getDefaultLimit();
		}	catch(Exception e)	{
			// not vital - fall back to the station default
			SpeedLimit=logprops.getDefaultLimit();
		}
		// fall back to the logger property when the benchmark minimum is unset
		double minvmTn = QCBenchmarkParamEnum.mintruckmass.getValue(logprops) / 1000.0;
		if (minvmTn <= 0.01)	// could be 0 or -1
			minvmTn = logprops.getLoggerProperty("minvehiclemass", 0.0);

		// The speed bounds scale the limit by the range fractions: limit 100 with upper 0.2 and
		// lower 0.5 gives 120 and 50. The axle mass is divided by 1000 like the truck mass, and
		// the steer limit is threshold 1 of load-factor group 0.
		setProps(SpeedLimit,
				SpeedLimit*(1+logprops.getSpeedRangeUpper()),SpeedLimit*(1-logprops.getSpeedRangeLower()),
				QCBenchmarkParamEnum.maxaxlelength.getValue(logprops),
				QCBenchmarkParamEnum.minaxlelength.getValue(logprops),
				QCBenchmarkParamEnum.maxaxlemass.getValue(logprops) / 1000.0,
				minvmTn,
				logprops.getMinAxleCount(),
				logprops.getLoadFactors().getGroup(0).getThreshold(1),			    // steer threshold
				logprops.getLoggerProperty("usecrp", false) );
	}

	/**
	 * The maximum axle length comes before the minimum, matching the MaxAxleSpacing and
	 * MinAxleSpacing assignments below.
	 */
	private void setProps(double spdlim,double maxsp,double minsp,double maxasplen, double minas,
	                      double maxAxlemass, double minVehMass,int minAxleCount,double maxSteerMass,boolean _useCRP)	{
		SpeedLimit     = spdlim;
		MaxVehSpeed    = maxsp;
		MinVehSpeed    = minsp;
		// A limit of 1 or less replaces the passed speed bounds as well, not only the limit.
		if(SpeedLimit<=1) {
		  SpeedLimit   = DEFAULT_SPEEDKPH;
		  MaxVehSpeed  = 1.5D*DEFAULT_SPEEDKPH;
		  MinVehSpeed  = 0.5D*DEFAULT_SPEEDKPH;
		}

		MaxAxleSpacing = maxasplen;
		MinAxleSpacing = minas;
		MaxAxleMass    = maxAxlemass;
		MinVehicleMass = minVehMass;   // Tonnes
		MinAxleCount   = minAxleCount;
		MaxSteerMass   = maxSteerMass;
		useCRP=_useCRP;
	}

	/**
	 * Because this goes through setProps, a source whose SpeedLimit is 1 or less gets the default
	 * limit and bounds, not its own.
	 */
	public void copyFrom(RejectionParameters fromResult)	{
		setProps(fromResult.SpeedLimit,
			 fromResult.MaxVehSpeed,fromResult.MinVehSpeed,fromResult.MaxAxleSpacing,
		     fromResult.MinAxleSpacing,fromResult.MaxAxleMass,fromResult.MinVehicleMass,
		     fromResult.MinAxleCount,fromResult.MaxSteerMass,fromResult.useCRP);
	}

}
