package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.HourlyTallyResult;
import com.ixnovia.math.Histogram;

/**
 * a volume tally result bridge that calculates the ratio between a set of 2 
 * properties for a tally period
 */
class _VolumeTallyRatioResultBridge extends VehicleFilter
{
	/**
	 * 2 sets of data to compare one to the other
	 */
	private Histogram 			dataA,dataB;
	private HourlyTallyResult 	combined;
	private String 				propA=null,propB=null;
	public boolean 				inputAorB;

	public _VolumeTallyRatioResultBridge(long startDay, int days, String propA, String propB) throws Exception
	{
		// One bin per hour from startDay, covering days*24 hours.
		this.dataA = new Histogram(startDay, days*24, TimeUtils.MSEC_IN_HOUR);
		this.dataB = new Histogram(startDay, days*24, TimeUtils.MSEC_IN_HOUR);
		this.combined = new HourlyTallyResult();
		
		combined.set(startDay, startDay+(days*TimeUtils.MSEC_IN_DAY));
		this.propA = propA;
		this.propB = propB;
	}

	/**
	 * Over riding of the do filter method to do the tally and not the super
	 */
	protected boolean doFilter (WimnetTally tally) throws Exception 
	{
		// add the data to the respective tally
		if (inputAorB) {
			this.dataA.add(tally.getTime(), tally.getProperty(this.propA, 0));
		}
		else {
			this.dataB.add(tally.getTime(), tally.getProperty(this.propB, 0));
		}
		return false;
	}
	
	/**
	 * this does the actual sum and calculation
	 */
	private double calculateValue(double date) 
	{
		double a 	= dataA.getCategoryAt(date).getNumber();
		double b 	= dataB.getCategoryAt(date).getNumber();

		if ((a+b) > 0) {
			// Share of A in percent, e.g. a=30, b=70 gives 30.
			return 100d * a / (a + b);
		}
		else {
			// Hours with no traffic in either direction return -1 and are left out of the result.
			return -1;
		}
	}

	public HourlyTallyResult calculateResult() 
	{
		double ratio;
		
		for (int i=0; i<dataA.size();i++) {
			// Uses bin start times from A; A and B share the same bins, so the lookup matches.
			long k = (long)dataA.getCategory(i).getLow();
			ratio	= calculateValue(k);
			if (ratio >= 0)
				this.combined.add(k, ratio);
		}

		// The range is fixed to 0..100 since every stored value is a percentage.
		this.combined.setMin(0d);
		this.combined.setMax(100d);
		return this.combined;
	
	}
}
