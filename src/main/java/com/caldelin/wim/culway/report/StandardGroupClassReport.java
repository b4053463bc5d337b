package com.caldelin.wim.culway.report;

import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.filters.StandardAxle;
import com.ixnovia.math.Histogram;

/**
 * Tallies axle groups of one type: a mass histogram in the chosen units, plus count and ESA by
 * loading class.
 */
public class StandardGroupClassReport {

	/**
	 * Acceleration due to gravity
	 */
	public static double GRAVITY = 9.81;

	public static enum MASS_UNITS
	{
		TONNES(1.0),
		/**
		 * Kilonewtons are tonnes multiplied by gravity; for example 8 t is stored as 78.48 kN.
		 */
		KILONEWTONS(GRAVITY);

		private MASS_UNITS(double mult)
		{
			multiplier = mult;
		}

		private double multiplier;
	}

	private final MASS_UNITS units;
	public StandardGroupClassReport(MASS_UNITS tonnesKiloNewtons) {
		units = tonnesKiloNewtons;
		// A units value other than these two leaves m_Weight null and addGroup fails.
		if(tonnesKiloNewtons == MASS_UNITS.KILONEWTONS) {
			m_Weight = new Histogram(0.0,50,10.0);
		} else if(tonnesKiloNewtons == MASS_UNITS.TONNES) {
			// The tonnes histogram has 1 t bins offset by 0.5; the kN histogram has 10 kN bins
			// starting at 0.
			m_Weight= new Histogram(0.5,50,1.0);
		}
	}

	private int[] loading = new int[3];
	private double[] esa = new double[3];
	private Histogram m_Weight;
	private int numAxles = 0;

	/**
	 * Add a group to a statistical summary.
	 * @param group to tally
	 * @param tare unloaded group mass
	 * @param max legal group mass
	 */
	public void addGroup(AxleGroup group, double tare, double max)
	{
		// Tally the mass of this Group
		m_Weight.add( group.getMass() * units.multiplier );
		// 0 unloaded, 1 loaded, 2 over the legal mass
		int bin = 0;
		// Mass is compared in tonnes against tare and the legal maximum; a mass equal to max
		// counts as loaded, and a mass equal to tare counts as unloaded.
		if( group.getMass() > max ) {
			bin = 2;
		} else if( group.getMass() > tare ) {
			bin = 1;
		} else {
			bin = 0;
		}
		loading[bin]++;
		// record ESA value for this group
		esa[bin] += StandardAxle.calculateESAValue(group);
		// number of axles
		numAxles += group.size();
	}

	/**
	 * @return esa all groups
	 */
	public double getESA() {
		double result = 0;
		for(int i=0;i<3;i++) {
			result += esa[i];
		}
		return result;
	}

	/**
	 * @param loadClass 0 unloaded, 1 loaded, 2 over
	 * @return esa measured for loading class 
	 */
	public double getESA(int loadClass) {
		return esa[loadClass];
	}

	/**
	 * Return the number of tallied groups.
	 */
	public long getNumber()
	{
		// The group count comes from the histogram total, so every added group is counted once.
		return m_Weight.getTotal();
	}

	public Histogram getWeight()
	{
		return m_Weight;
	}

	/**
	 * @param bin to examine
	 * @return number in corresponding bin
	 */
	public int getNumber(int bin)
	{
		return loading[bin];
	}

	/**
	 * @return number of axles
	 */
	public int getNumberAxles() {
		return numAxles;
	}

	/**
	 * @return average weight in units
	 */
	public double getAverageWeight()
	{
		// The histogram sum is converted back to tonnes; with no groups the result is NaN.
		double sum = m_Weight.getSum() / units.multiplier;
		return sum / getNumber();
	}

	/**
	 * @param percent
	 * @return value in units at this percent
	 */
	public double getPercentileWeight( double percent )
	{
		return m_Weight.getPercentile(percent) / units.multiplier;
	}
}
