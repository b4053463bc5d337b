/*
 * Holds one AxleGroupBlockData per axle group, index 0 for single through 3 for quad, and applies
 * bulk operations over truck classes 4 to 13, 12 months and 39 increments. getGroup is the shared
 * entry point used by the readers, the writers and Annualizer.
 */
package org.selvovan.trafload;

public class AxleLoadDistributionFactors
{
	public static int INCREMENTS = 39;

	private AxleGroupBlockData[] groupdata = new AxleGroupBlockData[4];

	public AxleLoadDistributionFactors()
	{
		groupdata[0] = new Single_AxleGroupBlockData();
		groupdata[1] = new Tandem_AxleGroupBlockData();
		groupdata[2] = new Tri_AxleGroupBlockData();
		groupdata[3] = new Quad_AxleGroupBlockData();
	}

	/**
	 * Set all to 1d.
	 */
	public void reset()
	{
		for (int groupid=0; groupid <4; groupid++)
		{
			for (int vehclass=4; vehclass < 14; vehclass++)
			{
				for (int month = 0; month < 12; month++)
				{
					for (int inc = 0; inc <AxleGroupBlockData.INCREMENTS; inc++)
					{
						groupdata[groupid].set(month,vehclass,inc,1d);
					}
				}
			}
		}
	}

	/**
	 * Rescales each month and class spectrum so that its increments sum to scale; e.g. counts 1
	 * and 3 with scale 100 become 25 and 75, while a spectrum summing to 0 stays unchanged.
	 */
	public void level(double scale)
	{
		for (int groupid=0; groupid <4; groupid++)
		{
			for (int vehclass=4; vehclass < 14; vehclass++)
			{
				for (int month = 0; month < 12; month++)
				{
					double currentSum = groupdata[groupid].sumMonthClass(month,vehclass);		
					if (currentSum>0d)
					{
						for (int inc = 0; inc <AxleGroupBlockData.INCREMENTS; inc++)
						{
							double currentValue = groupdata[groupid].get(month,vehclass,inc);	
							groupdata[groupid].set(month,vehclass,inc,(currentValue/currentSum)*scale);
						}
					}
				}
			}
		}

	}

	/**
	 * Yearly total for one increment over all months and truck classes.
	 */
	public double getSingle(int inc)
	{
		return groupdata[0].get(inc);
	}

	public double getTandem(int inc)
	{
		return groupdata[1].get(inc);
	}

	public double getTridem(int inc)
	{
		return groupdata[2].get(inc);
	}

	public double getQuad(int inc)
	{
		return groupdata[3].get(inc);
	}

	public AxleGroupBlockData getGroup(int groupid)
	{
		return groupdata[groupid];
	}

	/**
	 * Read-modify-write through get and set; vehclass must be 4 to 13 because set writes the truck
	 * array.
	 */
	public void add(int groupid, int month, int vehclass, int increment, int value)
	{
		double current = groupdata[groupid].get(month,vehclass,increment);
		groupdata[groupid].set(month,vehclass,increment,current + value);
	}


}
